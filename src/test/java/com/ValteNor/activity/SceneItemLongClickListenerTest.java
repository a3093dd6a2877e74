/*
 * Checks the scenes page's long-press menu, which deletes one scene or all of them together with
 * the picture files named after scenes in STR_SCENE_PATH. scene() adds a database record and
 * creates an empty name.jpg, making the folder first. The test deletes by position and compares
 * the database list, the grid's count and the files after each step.
 */
package com.ValteNor.activity;

import static com.ValteNor.activity.SceneTestSupport.clickInDialog;
import static com.ValteNor.activity.SceneTestSupport.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Scene;
import com.soldavel.hls.datadeal.iWiFisConstants;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scenes page's long-press menu: delete one scene, delete them all. */
@RunWith(RobolectricTestRunner.class)
public class SceneItemLongClickListenerTest {
	private DatabaseManager db;

	@Before
	public void open() {
		db = DatabaseManager.getInstance();
		db.DatabaseInit(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		db.mDBHelper.close();
	}

	private File scene(String name) throws Exception {
		Scene scene = new Scene();
		scene.setSceneName(name);
		db.addScene(scene);
		// mkdirs comes first because createNewFile throws an IOException when the folder is
		// missing.
		new File(iWiFisConstants.STR_SCENE_PATH).mkdirs();
		// The path is joined without a separator, so STR_SCENE_PATH must end with one for the
		// picture to land inside the folder.
		File picture = new File(iWiFisConstants.STR_SCENE_PATH + name + ".jpg");
		picture.createNewFile();
		return picture;
	}

	@Test
	public void deletesOneSceneThenAllWithTheirPictures() throws Exception {
		File evening = scene("Evening");
		File night = scene("Night");
		File morning = scene("Morning");
		MainActivity main = SceneTestSupport.scenesPage();
		GridView page = (GridView) main.findViewById(R.id.sceneview);

		longPress(main, 1);
		clickInDialog(R.id.delete_btn);
		clickInDialog(R.id.btn_ok);
		// Position 1 is Night, the middle of the three scenes; only its picture is gone.
		assertFalse(night.exists());
		assertTrue(evening.exists());
		assertEquals(2, db.getSceneList().getSceneArrayList().size());
		assertEquals(2, page.getCount());
		// After Night is removed, Morning moves up to position 1.
		assertEquals("Morning", ((TextView) AppRun.row(page, 1).findViewById(R.id.scene_tv)).getText().toString());

		longPress(main, 0);
		clickInDialog(R.id.deleteall_btn);
		clickInDialog(R.id.btn_ok);
		assertEquals(0, db.getSceneList().getSceneArrayList().size());
		assertEquals(0, page.getCount());
		assertFalse(morning.exists());
		// Deleting all scenes removes the folder as well as the pictures in it.
		assertFalse(new File(iWiFisConstants.STR_SCENE_PATH).exists());
	}
}
