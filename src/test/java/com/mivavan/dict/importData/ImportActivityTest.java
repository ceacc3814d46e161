/*
 * Robolectric tests that drive ImportActivity through its buttons, its extraction task, its
 * dialogs and toasts, and its ad WebView, then check the files, intents and check boxes that
 * result. The helpers share one pattern: start builds a fully set-up activity, install clicks the
 * install button and runs the work to completion, and assertions then read Robolectric's latest
 * toast, dialog or started intent. Each test sets the external storage state before starting the
 * activity. Tests that leave it unset exercise the unmounted path, which ends in the install error
 * dialog.
 */
package com.mivavan.dict.importData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

	/**
	 * The ad page the activity is expected to load; tests compare it with the WebView's last
	 * loaded URL and pass it to the client callbacks.
	 */
	private static final String AD_URL = "http://ads.example/dictad.htm";

	private ImportActivity start() {
		return Robolectric.buildActivity(ImportActivity.class).setup().get();
	}

	/** Presses button1 and runs the extraction task and the Handler's messages to the end. */
	private void install(ImportActivity activity) {
		// Replacing the executor before the click makes the background work run inline, so
		// performClick returns only after extraction. idle() then delivers the messages it posted;
		// reversing the order would leave the task unrun.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity.findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CheckBox check(ImportActivity activity, int id) {
		return (CheckBox) activity.findViewById(id);
	}

	private Intent nextStarted(ImportActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Uninstall is requested as ACTION_DELETE on the package URI of the wordnet package, not on
	 * this test's own package.
	 */
	private void assertUninstallStarted(ImportActivity activity) {
		Intent intent = nextStarted(activity);
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:com.mivavan.dict.wordnet", intent.getDataString());
	}

	@Test
	public void installDataExtractsTheBundledZip() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImportActivity activity = start();
		install(activity);

		File root = Environment.getExternalStorageDirectory();
		int files = 0;
		// Reopens the same asset named by mFileDict and compares every file entry byte for byte
		// with the copy under external storage. readAllBytes reads only the current entry, and
		// directory entries are skipped.
		try (ZipInputStream zip = new ZipInputStream(activity.getAssets().open(activity.mFileDict))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (!entry.isDirectory()) {
					assertTrue(entry.getName().startsWith("dict/"));
					assertArrayEquals(entry.getName(), zip.readAllBytes(),
							java.nio.file.Files.readAllBytes(new File(root, entry.getName()).toPath()));
					files++;
				}
			}
		}
		// Requiring at least two files keeps an empty or directory-only archive from passing the
		// loop trivially.
		assertTrue(files >= 2);
		assertEquals(activity.getString(R.string.install_completed), ShadowToast.getTextOfLatestToast());
		assertTrue(check(activity, R.id.checkBox1).isChecked());
		assertTrue(check(activity, R.id.CheckBox2).isChecked());
	}

	@Test
	public void finishedInstallOffersToRemoveThisApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImportActivity activity = start();
		install(activity);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.confirm_uninstall), shadowOf(dialog).getTitle().toString());
		assertEquals(View.VISIBLE, check(activity, R.id.CheckBox3).getVisibility());

		// The positive button must both start the uninstall intent and tick CheckBox3; idle runs
		// any work the click posted.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertUninstallStarted(activity);
		assertTrue(check(activity, R.id.CheckBox3).isChecked());
	}

	/** Asserts that the progress is closed, its error is shown, and no later dialog claims success. */
	private void assertInstallFailed(ImportActivity activity, int error) {
		// The cast assumes the progress dialog is still the latest dialog, so any dialog opened
		// after a failure would break this check. The toast only has to start with the error
		// string, because more text may follow it, but the progress message must match the toast
		// in full.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		String shown = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(shown, shown.startsWith(activity.getString(error)));
		assertEquals(shown, shadowOf(progress).getMessage().toString());
	}

	@Test
	public void failedExtractionIsReportedAndStillClosesTheProgress() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImportActivity missing = start();
		// An asset name that does not exist makes opening the archive fail, which is reported with
		// the extract_io_execption text.
		missing.mFileDict = "missing.zip";
		install(missing);
		assertInstallFailed(missing, R.string.extract_io_execption);

		// A non-empty folder where a data file belongs can be neither deleted nor written.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dict/nouns.txt/x").mkdirs());
		// This activity uses the real bundled archive, so the failure comes only from the folder
		// created above.
		ImportActivity blocked = start();
		install(blocked);
		assertInstallFailed(blocked, R.string.extract_file_not_found);
	}

	@Test
	public void installWithoutBundledDataSaysSo() {
		ImportActivity activity = start();
		// Calling unzipFile directly with an empty name skips both the button and the storage
		// check.
		activity.unzipFile("");

		assertEquals(activity.getString(R.string.dataempty), ShadowToast.getTextOfLatestToast());
		assertTrue(check(activity, R.id.CheckBox3).isChecked());
	}

	@Test
	public void installWithoutExternalStorageShowsTheError() {
		ImportActivity activity = start();
		install(activity);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.installerror), shadowOf(dialog).getTitle().toString());
		// When storage is unmounted, the install must stop before creating the dict folder.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "dict").exists());
	}

	@Test
	public void uninstallAsksToDeleteThisPackage() {
		ImportActivity activity = start();
		activity.findViewById(R.id.button2).performClick();

		assertUninstallStarted(activity);
	}

	@Test
	public void dictionaryAppButtonOpensTheStoreQuery() {
		ImportActivity activity = start();
		activity.findViewById(R.id.button_dict_app).performClick();

		Intent intent = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.dict_data_query)), intent.getData());
	}

	@Test
	public void adBannerShowsOnlyAfterALoadWithoutError() {
		WebView shown = start().findViewById(R.id.web_ad);
		assertEquals(View.GONE, shown.getVisibility());
		assertEquals(AD_URL, shadowOf(shown).getLastLoadedUrl());
		shadowOf(shown).getWebViewClient().onPageFinished(shown, AD_URL);
		assertEquals(View.VISIBLE, shown.getVisibility());

		WebView failed = start().findViewById(R.id.web_ad);
		WebViewClient client = shadowOf(failed).getWebViewClient();
		// The error arrives before onPageFinished, so the banner must stay GONE even though the
		// page finished.
		client.onReceivedError(failed, WebViewClient.ERROR_HOST_LOOKUP, "offline", AD_URL);
		client.onPageFinished(failed, AD_URL);
		assertEquals(View.GONE, failed.getVisibility());
	}

	@Test
	public void everyRFieldNamesItsPackedResource() throws Exception {
		Resources resources = start().getResources();
		// Every static field of each nested R class must resolve back to itself. For example,
		// R.string.install_completed must report the type "string" and the entry
		// "install_completed". getInt(null) works because the fields are static.
		for (Class<?> r : new Class<?>[] { R.class, com.mivavan.dict.wordnet.R.class }) {
			for (Class<?> type : r.getClasses()) {
				for (java.lang.reflect.Field field : type.getFields()) {
					int id = field.getInt(null);
					assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
					assertEquals(field.getName(), resources.getResourceEntryName(id));
				}
			}
		}
	}
}
