/*
 * Holds scenes in the order they were added; getSceneArrayList hands out the live list itself, so
 * changes callers make to it show up here.
 */
package com.soldavel.hls.database;

import java.util.ArrayList;

/**
 * 情景列表
 */
public class SceneList {

	private ArrayList<Scene> mSceneList = new ArrayList<Scene>();

	public ArrayList<Scene> getSceneArrayList() {
		return mSceneList;
	}

	public void pushScene(Scene mScene) {
		mSceneList.add(mScene);
	}

	public void clearAllScene() {
		mSceneList.clear();
	}
}
