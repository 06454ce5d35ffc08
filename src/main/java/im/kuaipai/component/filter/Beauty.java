/*
 * Serializable holder for three float beauty-filter settings, read and written only through plain
 * getters and setters; no range is checked, and a new instance starts with all three at 0.
 */
package im.kuaipai.component.filter;

import java.io.Serializable;

public class Beauty implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 美白
	 */
	private float whitening;
	/**
	 * 磨皮
	 */
	private float smoothing;
	/**
	 * 肤色
	 */
	private float skinColor;
	
	public Beauty(){
		 
	}

	public float getSkinColor() {
		return skinColor;
	}

	public void setSkinColor(float skinColor) {
		this.skinColor = skinColor;
	}

	public float getSmoothing() {
		return smoothing;
	}

	public void setSmoothing(float smoothing) {
		this.smoothing = smoothing;
	}

	public float getWhitening() {
		return whitening;
	}

	public void setWhitening(float whitening) {
		this.whitening = whitening;
	}

}
