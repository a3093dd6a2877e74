/*
 * Serializable holder that pairs a scene's short index with its name, with plain getters and
 * setters and no checks.
 */
package com.soldavel.hls.database;

import java.io.Serializable;

/**
 * 情景模式名称
 * 
 */
public class Scene implements Serializable {
	

	
	short SceneInfoIndex = 0;
	String SceneName = null;
	

	public String getSceneName() {
		return SceneName;
	}

	public void setSceneName(String sceneName) {
		SceneName = sceneName;
	}

	public short getSceneInfoIndex() {
		return SceneInfoIndex;
	}


	public void setSceneInfoIndex(short sceneInfoIndex) {
		SceneInfoIndex = sceneInfoIndex;
	}

	
	
	
	
}
