/*
 * Extracts a zip archive bundled in the app's assets onto external storage, then offers to
 * uninstall the app itself. At creation the first .zip name found at the asset root is stored. The
 * first button checks that storage is mounted and starts the extraction, which runs on a
 * background task and reports progress and its result through a shared Handler to a progress
 * dialog. A finish without errors ticks the step checkboxes and opens the uninstall confirmation.
 * The second button starts the uninstall directly, the third opens a view intent built from a
 * string resource, and a web banner is shown only if its page loads without error.
 */
package com.mivavan.dict.importData;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportActivity extends Activity {

	/**
	 * Name of the zip asset chosen in onCreate; it stays empty when the asset root holds no .zip,
	 * and unzipFile then shows a toast instead of extracting.
	 */
	public String mFileDict = "";

	/**
	 * Root of external storage with a trailing separator; entry paths are appended to it directly,
	 * so the separator must stay.
	 */
	public String mPathFile = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator;

	private ProgressDialog mProgress;

	/**
	 * Created in unzipFile before the task starts; the background task posts every progress, error
	 * and completion message here, so it must exist before doInBackground runs.
	 */
	private static Handler mHandler;

	private AssetManager mgr;

	private File innerFile;

	private String namepackage = "";

	/**
	 * These values serve both as message codes and as dialog ids: 1 ends extraction, 0 updates the
	 * progress text and is also the storage error dialog, and 2 is the uninstall dialog.
	 */
	private static final int COPYDATATOSDCARD = 1;

	private static final int DATATOSDCARDERROR = 0;

	private static final int REMOVEAPP = 2;

	/**
	 * Folder name read from resources in onCreate; entries whose names already contain it are
	 * written under the storage root as they are, and all others go under this folder.
	 */
	private String mPathSave = "";

	/**
	 * Step checkboxes, hidden at start and shown one by one as the steps are reached.
	 */
	private CheckBox mCheck1;
	private CheckBox mCheck2;
	private CheckBox mCheck3;
	private UnZipFileData runable = new UnZipFileData();

	private Button mButton1;
	private Button mButton2;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		setupAd();
		
		namepackage = getPackageName();

		mgr = this.getAssets();
		// An empty path lists the top level of the assets.
		mFileDict = displayFiles(mgr, "");

		mPathSave = getText(R.string.pathsave).toString();

		// Setup components
		mCheck1 = (CheckBox) findViewById(R.id.checkBox1);
		mCheck2 = (CheckBox) findViewById(R.id.CheckBox2);
		mCheck3 = (CheckBox) findViewById(R.id.CheckBox3);
		mCheck1.setVisibility(View.GONE);
		mCheck2.setVisibility(View.GONE);
		mCheck3.setVisibility(View.GONE);

		mButton1 = (Button) findViewById(R.id.button1);
		mButton1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {

					mCheck1.setVisibility(View.GONE);
					mCheck2.setVisibility(View.GONE);
					mCheck3.setVisibility(View.GONE);
					installData();

				} catch (Exception e) {
					Toast.makeText(ImportActivity.this.getApplicationContext(),
							e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		mButton2 = (Button) findViewById(R.id.button2);
		mButton2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {

					uninstallThisApp(ImportActivity.this, namepackage);

				} catch (Exception e) {
					Toast.makeText(ImportActivity.this.getApplicationContext(),
							e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		findViewById(R.id.button_dict_app).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The URI comes from a string resource; any exception, such as no activity
                    // able to handle the intent, becomes a toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dict_data_query)));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(ImportActivity.this.getApplicationContext(),
                            e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

	}

    private void setupAd() {
        try {
            final WebView web = (WebView) findViewById(R.id.web_ad);
            web.getSettings().setJavaScriptEnabled(true);
            // The banner starts hidden and only onPageFinished can show it.
            web.setVisibility(View.GONE);
            web.setWebViewClient(new WebViewClient(){
                // The flag lives as long as this client, so once an error is recorded the banner
                // stays hidden on later loads too.
                boolean error = false;
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e("error", " "+failingUrl);
                    web.setVisibility(View.GONE);
                    error = true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if(!error) {
                        web.setVisibility(View.VISIBLE);
                    }
                }
            });
            web.loadUrl("http://ads.example/dictad.htm");
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void installData() {

		try {

			// Without mounted external storage only the error dialog appears and nothing is
			// extracted.
			if (!isSdPresent()) {
				showDialog(DATATOSDCARDERROR);

			} else {

				// Returns as soon as the task has started; the outcome arrives later through
				// mHandler.
				unzipFile(mFileDict);
				runable.cancel(true);
			}

		} catch (Exception e) {
			Toast.makeText(ImportActivity.this.getApplicationContext(),
					e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the first name at the given level that ends in .zip, or an empty string when there
	 * is none; for example, a listing of a.txt, dict.zip, b.zip yields dict.zip.
	 */
	private String displayFiles(AssetManager mgr, String path) {
		String listfile = "";

		try {
			// A listing failure is only logged, and the empty string is returned.
			String list[] = mgr.list(path);
			if (list != null) {
				for (int i = 0; i < list.length; ++i) {
					if (list[i].endsWith(".zip")) {

						listfile = list[i];
						break;
					}
					displayFiles(mgr, path + "/" + list[i]);
				}
			}
		} catch (IOException e) {
			Log.v("List error:", "can't list" + path);
		}
		return listfile;

	}

	/**
	 * showDialog builds each id once and reuses it, so the work done while building the REMOVEAPP
	 * dialog runs only the first time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		if (id == COPYDATATOSDCARD) {

			// Both buttons of this dialog only dismiss it.
			dialog = new AlertDialog.Builder(ImportActivity.this)
					.setTitle(R.string.confirm_copy_data).setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();

		} else if (id == DATATOSDCARDERROR) {

			dialog = new AlertDialog.Builder(ImportActivity.this).setTitle(
					R.string.installerror).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();

		} else if (id == REMOVEAPP) {
			mCheck3.setVisibility(View.VISIBLE);
			dialog = new AlertDialog.Builder(ImportActivity.this).setTitle(
					R.string.confirm_uninstall).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							try {

								uninstallThisApp(ImportActivity.this,
										namepackage);

								// Checked right after the uninstall screen is launched;
								// startActivityForResult does not wait for the user's choice.
								mCheck3.setChecked(true);

							} catch (Exception e) {
								Toast
										.makeText(
												ImportActivity.this
														.getApplicationContext(),
												e.getMessage(),
												Toast.LENGTH_SHORT).show();
							}

						}
					}).setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Mark the step as done even when the user cancels
							mCheck3.setChecked(true);
						}
					}).create();
		}

		return dialog;
	}

	/**
	 * Runs the extraction off the main thread, so all UI changes go through mHandler; only
	 * params[0] is read.
	 */
	public class UnZipFileData extends AsyncTask<Object, Integer, Void> {

		File mZip;

		Message msg;

		@Override
		protected Void doInBackground(Object... params) {
			// Kept for reference only; the stream is opened from the asset named by mFileDict.
			mZip = (File) params[0];

			ZipInputStream in = null;
			// The text of an error, if one happens; the last message then carries it.
			String error = null;
			try {

				in = new ZipInputStream(getAssets().open(mFileDict));
			} catch (IOException e) {

				msg = new Message();
				msg.what = DATATOSDCARDERROR;

				msg.obj = ImportActivity.this.getText(
						R.string.extract_io_execption).toString()
						+ e.getMessage();
				mHandler.sendMessage(msg);
				error = (String) msg.obj;

			}
			try {
				// in is null when the asset could not be opened, and nothing is extracted then.
				ZipEntry entry = in == null ? null : in.getNextEntry();

				// For each entry: report its name, build the target path, remove any existing file
				// there, then write the data or create the directory.
				while (entry != null) {
					msg = new Message();
					msg.what = DATATOSDCARDERROR;
					msg.obj = "Extracting " + entry.getName();
					mHandler.sendMessage(msg);

					String innerFileName = "";

					// With a root of /sdcard/ and a folder of dict/, the entry dict/a.db and the
					// entry a.db both map to /sdcard/dict/a.db.
					if (entry.getName().contains(mPathSave)) {
						innerFileName = mPathFile + entry.getName();
					} else {
						innerFileName = mPathFile + mPathSave + entry.getName();
					}
					innerFile = new File(innerFileName);

					if (innerFile.exists()) {

						// Deleting first lets a file be replaced; a directory is deleted only if
						// empty, and mkdirs then recreates it.
						innerFile.delete();
					}

					// FileOutputStream does not create parent folders, so a file entry whose
					// folder does not exist yet throws FileNotFoundException and stops the loop.
					if (!entry.isDirectory()) {
						FileOutputStream file = new FileOutputStream(
								innerFileName);
						BufferedOutputStream dest = new BufferedOutputStream(file, 2048);

						int count;
						byte data[] = new byte[2048];
						try {
							// read returns -1 at the end of the current entry, not of the archive;
							// data is copied 2048 bytes at a time.
							while ((count = in.read(data, 0, 2048)) != -1) {
								dest.write(data, 0, count);
							}

							dest.flush();
						} finally {
							// Closing in finally releases the file even when a read fails part
							// way.
							dest.close();
						}
					} else {
						innerFile.mkdirs();
					}

					in.closeEntry();
					entry = in.getNextEntry();
				}

			} catch (FileNotFoundException fileE) {

				// Any error ends the loop, and the files written before it stay on storage.
				msg = new Message();
				msg.what = DATATOSDCARDERROR;

				msg.obj = ImportActivity.this.getText(
						R.string.extract_file_not_found).toString()
						+ fileE.getMessage();
				mHandler.sendMessage(msg);
				error = (String) msg.obj;

			} catch (IOException e) {

				msg = new Message();
				msg.what = DATATOSDCARDERROR;

				msg.obj = ImportActivity.this.getText(
						R.string.extract_io_execption).toString()
						+ e.getMessage();
				mHandler.sendMessage(msg);
				error = (String) msg.obj;
				Log.e("UnZipFileData: ", e.getMessage());

			} finally {
				if (in != null) {
					try {
						// A failure while closing is ignored, because the outcome has already been
						// decided.
						in.close();
					} catch (IOException e) {
					}
				}
			}
			// This is sent even after an extraction error. The progress dialog is not cancelable,
			// so this message is the only thing that closes it; after an error, arg1 is 1 and it
			// carries the error's text.
			msg = new Message();
			msg.what = COPYDATATOSDCARD;
			msg.obj = ImportActivity.this.getText(R.string.install_completed)
					.toString();
			if (error != null) {
				msg.arg1 = 1;
				msg.obj = error;
			}
			mHandler.sendMessage(msg);

			return null;
		}

	}

	/**
	 * @param activity
	 *            the Activity that is initiating the uninstall
	 * @param packageName
	 *            the package name of the package to uninstall
	 */
	private void uninstallThisApp(Activity activity, String packageName) {

		// ACTION_DELETE with a package URI opens the system uninstall screen, which asks the user
		// itself; this only starts it.
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		uninstallIntent.putExtra("package", packageName);
		activity.startActivityForResult(uninstallIntent, 1);
	}

	/**
	 * Unzip the bundled data asset to the external storage
	 * 
	 * @param filename
	 *            name of the zip file in the assets
	 */

	public void unzipFile(String filename) {

		mCheck1.setVisibility(View.VISIBLE);
		if (filename != "") {
			File file = new File(filename);
			// true makes the dialog indeterminate and false makes it non-cancelable, so only the
			// completion message can close it.
			mProgress = ProgressDialog.show(this,
					getText(R.string.extract_to_sdcard).toString(), getText(
							R.string.extract_file).toString(), true, false);
			// Created on the main thread, so handleMessage runs there; each call replaces the
			// shared handler.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {

					case DATATOSDCARDERROR:

						// Each progress or error message replaces the dialog's text.
						mProgress.setMessage(msg.obj + "");
						break;

					case COPYDATATOSDCARD:

						mProgress.cancel();
						Toast toast = Toast
								.makeText(ImportActivity.this
										.getApplicationContext(),
										msg.obj + "",
										Toast.LENGTH_SHORT);
						toast.show();
						// The steps are done, and the installer may go, only when nothing failed.
						if (msg.arg1 == 0) {
							mCheck1.setChecked(true);
							mCheck2.setVisibility(View.VISIBLE);
							mCheck2.setChecked(true);
							showDialog(REMOVEAPP);
						}
						break;

					default:
						break;

					}
					super.handleMessage(msg);
				}
			};

			// A new task is needed for each run because an AsyncTask executes only once; this
			// local hides the field of the same name, and the second argument is not read by
			// doInBackground.
			UnZipFileData runable = new UnZipFileData();

			runable.execute(file, mPathFile);

		} else {

			Toast toast = Toast.makeText(ImportActivity.this
					.getApplicationContext(), getText(R.string.dataempty)
					.toString(), Toast.LENGTH_SHORT);
			toast.show();
			// With no archive to extract, step 3 is marked done at once.
			mCheck3.setVisibility(View.VISIBLE);
			mCheck3.setChecked(true);
		}

	}

	/**
	 * True only for MEDIA_MOUNTED, so storage mounted read-only counts as absent.
	 */
	private boolean isSdPresent() {

		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);

	}
}
