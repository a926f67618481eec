package com.rd.videoeditor;

/**
 * Told how a special-effects editing session goes: started, paused, its position, the switch
 * between adding and deleting effects, and its end.
 */
public interface EditorListener {
	void onEditStart();

	void onEditPause();

	/**
	 * @param position the playing position, in milliseconds
	 */
	void onEditorProgress(int position);

	/**
	 * @param deleting true when the effect under the position would be deleted, false when one
	 *                 would be added
	 */
	void onDeleteModeChanged(boolean deleting);

	void onEditEnd();
}
