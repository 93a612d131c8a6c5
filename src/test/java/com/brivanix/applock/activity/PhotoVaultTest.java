/*
 * Robolectric tests for the photo vault, run on real 8×8 images written to the shadow external
 * storage and registered in MediaStoreProvider, an in-memory content provider standing in for
 * MediaStore. hide sets up a photo as already locked by renaming it into
 * MediaFileUtils.getNoMediaDir under its encoded name and then emptying the store. Each screen is
 * built from the intent the previous one started, and its result is handed back with
 * receiveResult, so the vault, gallery, list and viewer chain is replayed by hand. Background
 * loading is waited on with await, which idles the main looper between polls.
 */
package com.brivanix.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.lock.ui.MediaFileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The photo vault jobs on images put on Robolectric's external storage and into a small MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoVaultTest {

    private Application app;
    private File sdcard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sdcard = Environment.getExternalStorageDirectory();
        // Registers the fake provider under the MediaStore authority so the app's content resolver
        // queries reach it; creating it runs onCreate, which empties the static rows and the
        // delete refusal left over from earlier tests.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void mainScreenShortcutOpensTheVaultListingTheHiddenPhotos() throws Exception {
        File hidden = hide("DCIM/Camera/a.jpg");
        // Starts the main screen with from=StartUpActivity and waits for the picture shortcut to
        // exist before clicking it.
        Intent fromStartUp = new Intent(app, AppLockActivity.class).putExtra("from", "StartUpActivity");
        AppLockActivity main = Robolectric.buildActivity(AppLockActivity.class, fromStartUp).setup().get();
        await(() -> main.findViewById(R.id.app_lock_ll_pic) != null);

        main.findViewById(R.id.app_lock_ll_pic).performClick();
        // The click only records the start; the vault is then built from that intent so it gets
        // the same extras.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoVaultActivity.class.getName(), started.getComponent().getClassName());

        PhotoVaultActivity vault = Robolectric.buildActivity(PhotoVaultActivity.class, started).setup().get();
        await(() -> shown(vault).size() == 1);
        // The vault lists hidden paths, so the expected entry is the file in the no-media folder,
        // not the original DCIM path.
        assertEquals(Collections.singletonList(hidden.getAbsolutePath()), shown(vault));
        assertEquals(View.VISIBLE, vault.findViewById(R.id.add).getVisibility());
    }

    @Test
    public void addingAFolderMovesItsPhotosIntoTheVaultAndOutOfTheMediaStore() throws Exception {
        // DATE_MODIFIED values 1, 2 and 3 give a fixed order to any query sorted by that column,
        // which the a-then-b list checked below relies on.
        File a = image("DCIM/Camera/a.jpg", "image/jpeg", 1);
        File b = image("DCIM/Camera/b.jpg", "image/jpeg", 2);
        File c = image("Pictures/c.png", "image/png", 3);
        PhotoVaultActivity vault = openVault(0);

        // Without the storage permission the add button asks for it; once granted the gallery opens.
        vault.findViewById(R.id.add).performClick();
        // Robolectric records the request instead of showing it; its code, 1, is passed back in
        // onRequestPermissionsResult below.
        ShadowActivity.PermissionsRequest request = shadowOf(vault).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The request also starts the platform's permission activity; taking it off the queue here
        // means the next started activity checked is the one the results cause.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(vault).getNextStartedActivity().getAction());
        // A denial starts nothing; only the granted result opens the gallery for result.
        vault.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(vault).getNextStartedActivity());
        vault.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult toGallery = shadowOf(vault).getNextStartedActivityForResult();

        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, toGallery.intent).setup().get();
        GridView folders = gallery.findViewById(R.id.main_grid);
        // Expects one cell per folder, Camera holding a and b and the other holding c; the wait
        // covers both the adapter being set and the cells being laid out.
        await(() -> folders.getAdapter() != null && folders.getChildCount() == 2);
        // Cells may come in either order, so the Camera position is looked up rather than assumed.
        int camera = -1;
        for (int i = 0; i < 2; i++) {
            View cell = folders.getChildAt(i);
            String name = ((TextView) cell.findViewById(R.id.group_title)).getText().toString();
            String count = ((TextView) cell.findViewById(R.id.group_count)).getText().toString();
            assertEquals(name.equals("Camera") ? "2" : "1", count);
            assertNotNull(((ImageView) cell.findViewById(R.id.group_image)).getDrawable());
            if (name.equals("Camera")) {
                camera = i;
            }
        }
        // Passes the cell's position as both position and id.
        folders.performItemClick(folders.getChildAt(camera), camera, camera);
        ShadowActivity.IntentForResult toList = shadowOf(gallery).getNextStartedActivityForResult();
        // The list screen receives the folder's paths under the "data" extra, a before b.
        assertEquals(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()), toList.intent.getStringArrayListExtra("data"));

        ListImageActivity list = Robolectric.buildActivity(ListImageActivity.class, toList.intent).setup().get();
        list.findViewById(R.id.select_all).performClick();
        // Select all and then lock moves both Camera photos; the grid is empty once the move is
        // done.
        list.findViewById(R.id.lock).performClick();
        GridView images = list.findViewById(R.id.child_grid);
        await(() -> images.getAdapter().getCount() == 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        File dir = MediaFileUtils.getNoMediaDir(app);
        for (File photo : new File[]{a, b}) {
            assertFalse(photo.exists());
            // Each photo now sits in the no-media folder under the name encodeFileName gives its
            // original absolute path.
            assertTrue(new File(dir, MediaFileUtils.encodeFileName(photo.getAbsolutePath())).isFile());
        }
        // Locked photos are deleted from the store, leaving only c.
        assertEquals(Collections.singletonList(c.getAbsolutePath()), MediaStoreProvider.paths());

        // The result passes back through the gallery, which rescans, to the vault, which reloads.
        shadowOf(gallery).receiveResult(toList.intent, Activity.RESULT_OK, null);
        // The rescan after the result drops the now empty Camera folder, leaving one cell.
        await(() -> folders.getChildCount() == 1);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // Hands the gallery's own result code and intent to the vault, as the platform would when
        // the gallery finishes.
        shadowOf(vault).receiveResult(toGallery.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        await(() -> shown(vault).size() == 2);
        for (String path : shown(vault)) {
            // Vault entries are hidden names; decoding each must give back the original path of a
            // or b, in either order.
            String original = MediaFileUtils.decodeFileName(new File(path).getName());
            assertTrue(original, original.equals(a.getAbsolutePath()) || original.equals(b.getAbsolutePath()));
        }
    }

    @Test
    public void viewerDeletesOnePhotoAndMovesAnotherBackToItsFolderAndTheMediaStore() throws Exception {
        File first = hide("DCIM/Camera/a.jpg");
        File second = hide("Pictures/b.png");
        PhotoVaultActivity vault = openVault(2);

        ShowImageActivity viewer = openViewer(vault, first);
        viewer.findViewById(R.id.delete).performClick();
        // confirm presses the dialog's positive button; the viewer must then finish by itself,
        // which returnToVault asserts.
        confirm();
        returnToVault(vault, viewer);
        await(() -> shown(vault).size() == 1);
        assertFalse(first.exists());
        assertEquals(Collections.singletonList(second.getAbsolutePath()), shown(vault));
        // hide emptied the store and deleting a hidden photo adds no row back.
        assertTrue(MediaStoreProvider.paths().isEmpty());

        // DATE_ADDED is in seconds; before is taken ahead of the move, so the stored time must
        // fall between it and now.
        long before = System.currentTimeMillis() / 1000;
        viewer = openViewer(vault, second);
        viewer.findViewById(R.id.unlock).performClick();
        confirm();
        returnToVault(vault, viewer);
        await(() -> shown(vault).isEmpty());
        // Moving out puts the file back at its original path.
        File restored = new File(sdcard, "Pictures/b.png");
        assertFalse(second.exists());
        assertTrue(restored.isFile());
        // The only row: hide cleared the store and only this move out inserted one.
        ContentValues row = MediaStoreProvider.rows.get(0);
        assertEquals(restored.getAbsolutePath(), row.getAsString(MediaStore.Images.Media.DATA));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        long added = row.getAsLong(MediaStore.Images.Media.DATE_ADDED);
        assertTrue("DATE_ADDED in seconds: " + added, added >= before && added <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void editModeDeletesAndMovesOutSeveralAfterTheirDialogs() throws Exception {
        for (String name : new String[]{"a", "b", "c", "d"}) {
            hide("DCIM/" + name + ".jpg");
        }
        PhotoVaultActivity vault = openVault(4);
        View add = vault.findViewById(R.id.add);
        View bar = vault.findViewById(R.id.toolbar_menu_container);
        // The edit item shows the action bar and hides the add button; the same item switches both
        // back at the end.
        assertTrue(shadowOf(vault).clickMenuItem(R.id.action_edit));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, add.getVisibility());

        GridView grid = vault.findViewById(R.id.child_grid);
        // shown builds a new list on each call, so these slices keep the order from before any
        // change.
        List<String> doomed = shown(vault).subList(0, 2);
        List<String> kept = new ArrayList<>(shown(vault).subList(2, 4));
        // In edit mode a tap selects the cell instead of opening the viewer, which the null
        // next-activity check confirms.
        grid.getChildAt(0).findViewById(R.id.child_image).performClick();
        grid.getChildAt(1).findViewById(R.id.child_image).performClick();
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.child_checkbox).getVisibility());
        assertNull(shadowOf(vault).getNextStartedActivity());
        List<String> deleted = new ArrayList<>(doomed);
        vault.findViewById(R.id.delete).performClick();
        confirm();
        await(() -> shown(vault).size() == 2);
        assertEquals(kept, shown(vault));
        for (String path : deleted) {
            assertFalse(new File(path).exists());
        }

        // Select all toggles: twice leaves nothing selected, so move out asks nothing.
        View selectAll = vault.findViewById(R.id.select_all);
        selectAll.performClick();
        selectAll.performClick();
        // After the reset a null latest dialog proves the click showed none.
        ShadowDialog.reset();
        vault.findViewById(R.id.unlock).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // A third toggle selects both remaining photos again.
        selectAll.performClick();
        vault.findViewById(R.id.unlock).performClick();
        confirm();
        await(() -> shown(vault).isEmpty());
        for (String path : kept) {
            assertFalse(new File(path).exists());
            // The original path decoded from each hidden name must exist again.
            assertTrue(new File(MediaFileUtils.decodeFileName(new File(path).getName())).isFile());
        }
        // Each moved-out photo adds one store row, two in all.
        assertEquals(2, MediaStoreProvider.rows.size());

        assertTrue(shadowOf(vault).clickMenuItem(R.id.action_edit));
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void movingOutRecreatesAFolderThatIsGone() throws Exception {
        File hidden = hide("DCIM/Trip/a.jpg");
        // Removing the now empty folder makes the move out create it again.
        assertTrue(new File(sdcard, "DCIM/Trip").delete());
        PhotoVaultActivity vault = openVault(1);
        ShowImageActivity viewer = openViewer(vault, hidden);
        viewer.findViewById(R.id.unlock).performClick();
        confirm();
        returnToVault(vault, viewer);
        await(() -> shown(vault).isEmpty());
        assertTrue(new File(sdcard, "DCIM/Trip/a.jpg").isFile());
        assertFalse(hidden.exists());
    }

    @Test
    public void movingOutWhereTheFolderCannotBeMadeKeepsThePhotoHidden() throws Exception {
        File hidden = hide("DCIM/Trip/a.jpg");
        File trip = new File(sdcard, "DCIM/Trip");
        assertTrue(trip.delete() && trip.createNewFile()); // a file now stands where the folder was
        PhotoVaultActivity vault = openVault(1);
        ShowImageActivity viewer = openViewer(vault, hidden);
        viewer.findViewById(R.id.unlock).performClick();
        confirm();
        GridView grid = vault.findViewById(R.id.child_grid);
        // The item count stays at one, so a new adapter object is what shows the vault reloaded
        // after the failed move.
        Object before = grid.getAdapter();
        returnToVault(vault, viewer);
        await(() -> grid.getAdapter() != before);
        assertEquals(Collections.singletonList(hidden.getAbsolutePath()), shown(vault));
        assertTrue(hidden.isFile());
        // No row is inserted because the file never left the vault.
        assertTrue(MediaStoreProvider.rows.isEmpty());
    }

    @Test
    public void galleryShowsTheOtherFoldersWhenAStaleEntryMayNotBeDeleted() throws Exception {
        // Leaves a store row whose file is gone, plus one real photo; with deletes refused, every
        // delete through the provider throws SecurityException.
        assertTrue(image("DCIM/Old/x.jpg", "image/jpeg", 1).delete());
        image("Pictures/c.png", "image/png", 2);
        MediaStoreProvider.refuseDeletes = true;
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
        GridView folders = gallery.findViewById(R.id.main_grid);
        await(() -> folders.getAdapter() != null && folders.getChildCount() == 1);
        // Dereferencing the latest dialog requires that one was created; it must no longer be
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // --- the app's screens ---

    private PhotoVaultActivity openVault(int photos) throws Exception {
        PhotoVaultActivity vault = Robolectric.buildActivity(PhotoVaultActivity.class, new Intent(app, PhotoVaultActivity.class)).setup().get();
        GridView grid = vault.findViewById(R.id.child_grid);
        // Waits for the adapter count and for laid-out cells, because openViewer and the edit-mode
        // taps use getChildAt.
        await(() -> shown(vault).size() == photos && grid.getChildCount() == photos);
        return vault;
    }

    private ShowImageActivity openViewer(PhotoVaultActivity vault, File photo) throws Exception {
        GridView grid = vault.findViewById(R.id.child_grid);
        // Uses the adapter position as the child index, which holds while the grid shows from its
        // first item; the tap must start the viewer for result with the photo's path as data.
        grid.getChildAt(shown(vault).indexOf(photo.getAbsolutePath())).findViewById(R.id.child_image).performClick();
        ShadowActivity.IntentForResult next = shadowOf(vault).getNextStartedActivityForResult();
        assertEquals(photo.getAbsolutePath(), next.intent.getStringExtra("data"));
        ShowImageActivity viewer = Robolectric.buildActivity(ShowImageActivity.class, next.intent).setup().get();
        ImageView image = viewer.findViewById(R.id.image);
        // Requests a layout on each poll before checking for a drawable.
        await(() -> {
            image.requestLayout();
            return image.getDrawable() != null;
        });
        // Kept so returnToVault can hand the same request intent back to the vault.
        viewerIntent = next.intent;
        return viewer;
    }

    /**
     * Set by openViewer; returnToVault reads it, so it must follow an openViewer call.
     */
    private Intent viewerIntent;

    private void returnToVault(PhotoVaultActivity vault, ShowImageActivity viewer) {
        assertTrue(viewer.isFinishing());
        shadowOf(vault).receiveResult(viewerIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
    }

    private static void confirm() {
        // Fails with ClassCastException if the latest dialog is not the support AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> shown(PhotoVaultActivity vault) {
        GridView grid = vault.findViewById(R.id.child_grid);
        List<String> paths = new ArrayList<>();
        // Reads the adapter, not the cells, so items not laid out are counted too; each item is a
        // path string.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            paths.add((String) grid.getAdapter().getItem(i));
        }
        return paths;
    }

    /** Lets the background tasks finish and the main looper run what they post. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 400 polls 25 ms apart, about ten seconds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    // --- the device's storage ---

    private File image(String relative, String mime, long modified) throws Exception {
        File file = new File(sdcard, relative);
        file.getParentFile().mkdirs();
        // Writes a real 8×8 image, PNG for names ending in .png and JPEG otherwise.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), relative.endsWith(".png") ? "png" : "jpg", file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        // Goes through the content resolver to MediaStoreProvider.insert, which adds a row with
        // the next _ID.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** A photo already in the vault under its hidden name, as an earlier Lock left it. */
    private File hide(String relative) throws Exception {
        // Registered as image/jpeg with DATE_MODIFIED 0, whatever the file extension.
        File original = image(relative, "image/jpeg", 0);
        File hidden = new File(MediaFileUtils.getNoMediaDir(app), MediaFileUtils.encodeFileName(original.getAbsolutePath()));
        // A rename moves the file, so the original path no longer exists.
        assertTrue(original.renameTo(hidden));
        // Tests then see only the rows the app itself adds afterwards.
        MediaStoreProvider.rows.clear();
        return hidden;
    }

    /** MediaStore images: rows matched by "column=?" terms joined with "or", sorted by one column. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so tests can read and reset them directly; onCreate clears them each time setUp
         * registers the provider.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        static boolean refuseDeletes; // as for another app's entries
        /**
         * The cursor always has these columns whatever projection is asked for; a column a row
         * lacks comes out null.
         */
        private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_ADDED};

        static List<String> paths() {
            List<String> paths = new ArrayList<>();
            for (ContentValues row : rows) {
                paths.add(row.getAsString(MediaStore.Images.Media.DATA));
            }
            return paths;
        }

        @Override
        public boolean onCreate() {
            rows.clear();
            refuseDeletes = false;
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // matching returns a new list, so sorting it leaves rows in insertion order.
            List<ContentValues> found = matching(selection, args);
            if (sortOrder != null) {
                // The whole sortOrder string is read as one column name and sorted ascending as
                // longs.
                found.sort(Comparator.comparing(row -> row.getAsLong(sortOrder)));
            }
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (ContentValues row : found) {
                Object[] values = new Object[COLUMNS.length];
                for (int i = 0; i < COLUMNS.length; i++) {
                    values[i] = row.get(COLUMNS[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // _ID is the list size after the add, so ids run 1, 2, 3 while nothing is deleted, and
            // the returned Uri ends with that id.
            row.put(MediaStore.Images.Media._ID, rows.size() + 1);
            rows.add(row);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Throws before any matching, so nothing is removed while refusal is on.
            if (refuseDeletes) {
                throw new SecurityException("not the owner");
            }
            List<ContentValues> found = matching(selection, args);
            rows.removeAll(found);
            // Returns how many rows matched, as the removed count.
            return found.size();
        }

        private static List<ContentValues> matching(String selection, String[] args) {
            List<ContentValues> found = new ArrayList<>();
            for (ContentValues row : rows) {
                // A null selection matches every row; otherwise each column=? term is paired with
                // args in order and any equal term matches, so "_data=? or _data=?" with two paths
                // matches rows holding either. Text between terms is ignored, and a selection with
                // no such term matches nothing.
                boolean match = selection == null;
                Matcher term = Pattern.compile("(\\w+)=\\?").matcher(selection == null ? "" : selection);
                for (int i = 0; term.find(); i++) {
                    // args needs at least one entry per term, or this throws
                    // ArrayIndexOutOfBoundsException.
                    match |= args[i].equals(row.getAsString(term.group(1)));
                }
                if (match) {
                    found.add(row);
                }
            }
            return found;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any Uri.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Changes nothing and reports zero rows updated.
            return 0;
        }
    }
}
