/*
 * An alert dialog that passes button presses to the hosting activity through IConfirmCallback and
 * takes its title from the arguments.
 */
package com.youdao.note.fragment.dialog;

public class ConfirmDialog extends AlertDialogFragment {

	public interface IConfirmCallback {
		public void Accept();
		public void GiveUp();
	}
	
	@Override
	protected void onPositiveButtonClick() {
		IConfirmCallback ccb = (IConfirmCallback) getActivity();
		if(ccb!=null)
			ccb.Accept();		
	}
	
	@Override
	protected void onNegativeButtonClick() {
		IConfirmCallback ccb = (IConfirmCallback) getActivity();
		if(ccb!=null)
			ccb.GiveUp();		
	}

	
    @Override
    protected String getTitle() {
        // If the "title" argument is missing, the title is null and the base class leaves it out.
        String title = (String) getArguments().get("title");
        return title;
    }
}
