package com.alronia.challenge.ui;

/**
 * Fragment with a title that can be resumed
 */
public interface IResumeFragment {
	
	/**
	 * Title
	 * @return title text
	 */
	public String getTitle();
	
	/**
	 * Resume the fragment
	 */
	public void resumeAlways();
	
}
