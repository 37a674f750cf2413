/*
 * Shows app dialogs through a broadcast, so that the registered activity builds the dialog against
 * itself. showDialog stores a KKDialog as the current dialog through KKServiceUtils and sends the
 * broadcast. The shared receiver then removes and reshows dialog id DIALOG_BROADCAST in the
 * registered activity, and DialogUtils.onCreateDialog answers that id by asking the current
 * KKDialog to create itself for that activity. regDialogReceiver unregisters previously registered
 * activities before adding the new one, and re-broadcasts if a dialog is already current, so a
 * pending dialog reappears in the newly registered activity. KKAlertDialog and KKProgressDialog
 * are subclassed, and their empty hook methods are overridden to react to buttons and
 * cancellation.
 */
package com.tortenia.hifree.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;

import com.tortenia.hifree.android.R;
import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.share.KKDebug;

import java.util.ArrayList;

public class DialogUtils implements ActivityUtils.Defs{
	/**
	 * DIALOG_BROADCAST is the only id that onCreateDialog answers; it returns null for
	 * DIALOG_SONG_LOADING and any other id.
	 */
	public interface Defs{
		public final String KEY_KKDIALOG	= "kkbox.dialog.key_kkdialog";
		public final static int DIALOG_BROADCAST		= 1;
		public final static int DIALOG_SONG_LOADING		= 2;
	};

	/**
	 * create remembers the context so that finish can later close that same activity; subclasses
	 * build the real Dialog in _create and store it in _dialog.
	 */
	public static abstract class KKDialog{
		protected Dialog _dialog;
		protected boolean hasCreated;
		private Context _context;

		public Dialog create(Context context){
			_context = context;
			return _create(context);
		}

		/**
		 * False until _create has stored a dialog.
		 */
		public boolean isShowing(){
			return _dialog!=null && _dialog.isShowing();
		}

		public void dismiss(){
			if(isShowing()){
				_dialog.dismiss();
			}
		}

		/**
		 * An empty list also counts as not root, since isActivityRoot is true only when exactly
		 * one activity is listed.
		 */
		private boolean isNotRootActivity(){
			return _context!=null
				&& _context instanceof Activity
				&& !ActivityUtils.isActivityRoot();
		}

		/**
		 * Finishes only when the creating activity's runtime class equals tgtActClass exactly; a
		 * subclass of tgtActClass does not match.
		 */
		protected void finish(Class<?> tgtActClass){
			if(isNotRootActivity()){
				if(_context.getClass().equals(tgtActClass))
					((Activity)_context).finish();
			}
		}

		protected void finish(){
			if(isNotRootActivity())
				((Activity)_context).finish();
		}

		abstract protected Dialog _create(Context context);
	}

	/**
	 * Setters return this so calls can be chained. A label left null leaves that button off the
	 * dialog, and subclasses override onPBClick, onNBClick, onMBClick and onCancel to react.
	 */
	public static class KKAlertDialog extends KKDialog 
		implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener{
		private String title	= null;
    	private String msg		= null;
    	private String pbName	= null;
    	private String nbName	= null;
    	private String mbName	= null;
	    private View view		= null;

		public KKAlertDialog setTitle( String title ){
			this.title = title;
			return this;
		}

    	public KKAlertDialog setMsg( String msg ){
    		this.msg = msg;
    		return this;
    	}

    	public KKAlertDialog setPBName( String pbName ){
    		this.pbName = pbName;
    		return this;
    	}

    	public KKAlertDialog setNBName( String nbName ){
    		this.nbName = nbName;
    		return this;
    	}

    	public KKAlertDialog setMBName( String mbName ){
    		this.mbName = mbName;
    		return this;
    	}

    	public void onCancel(){}

    	public void onPBClick(){}

    	public void onNBClick(){}
    	
    	public void onMBClick(){}

    	/**
    	 * Hook for custom content: a non-null view is placed in the dialog and kept for getView.
    	 */
    	public View onCreateView(Context context){ return null; }

	    public View getView(){ return view; }

		@Override
		protected Dialog _create(Context context) {
			if(context == null)
				return null;

			// Dismisses any dialog this object showed before, because _dialog is about to be
			// replaced by the new one.
			dismiss();

			AlertDialog.Builder builder= new AlertDialog.Builder(context);

		    if(title != null)
		    	builder.setTitle( title );
		    if(msg != null)
		    	builder.setMessage( msg );

		    if( (view = onCreateView(context)) != null )
		    	builder.setView( view );

	    	if(pbName != null)
	    		builder.setPositiveButton( pbName, this );
	    	if(nbName != null)
	    		builder.setNegativeButton( nbName, this );
	    	if(mbName != null)
	    		builder.setNeutralButton( mbName, this );
		
			_dialog = builder.create();
			_dialog.setCancelable( true );
			_dialog.setOnCancelListener( this );
			
			hasCreated = true;
			
			return _dialog;
		}

		/**
		 * The current dialog is cleared before the hook runs, so a hook that calls showDialog
		 * leaves its new dialog as the current one.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
			KKServiceUtils.setCurDialog(null);

			switch( whichButton )
			{
			case DialogInterface.BUTTON_POSITIVE:
				onPBClick();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				onNBClick();
				break;
			case AlertDialog.BUTTON_NEUTRAL:
				onMBClick();
				break;
			}
		}

		public void onCancel(DialogInterface dialog) {
			KKServiceUtils.setCurDialog(null);
			onCancel();			
		}

	}

	/**
	 * Shows an indeterminate spinner with the given message. When setCancelButton(true) was
	 * called, it also shows a button in the positive slot labelled with the cancel string
	 * resource.
	 */
	public static class KKProgressDialog extends KKDialog
		implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener{
		private String msg;
		private boolean hasCancelButton;

		public KKProgressDialog setMsg( String msg ){
			this.msg = msg;
			return this;
		}

		public KKProgressDialog setCancelButton(boolean on){
			this.hasCancelButton = on;
			return this;
		}

    	public void onCancel(){}

    	public void onCancelButtonClick(){}

		public void onCancel(DialogInterface dialog) {
			KKServiceUtils.setCurDialog(null);
			onCancel();
		}

		/**
		 * Unlike KKAlertDialog, the hook runs before the current dialog is cleared, so a dialog
		 * made current from inside onCancelButtonClick is cleared right afterwards.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
			switch( whichButton )
			{
			case DialogInterface.BUTTON_POSITIVE:
				onCancelButtonClick();
				KKServiceUtils.setCurDialog(null);
				break;
			}
		}

		@Override
		protected Dialog _create(Context context) {
			if(context == null)
				return null;

			dismiss();

			ProgressDialog dialog =new ProgressDialog( context );
			dialog.setMessage( msg );
			dialog.setIndeterminate( true );
			dialog.setCancelable( true );
			dialog.setOnCancelListener( this );

			if( hasCancelButton )
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						context.getString(R.string.cancel), this);

			hasCreated = true;
			
			_dialog = dialog;
			return _dialog;
		}
	}

	/**
	 * Null activities and activities started with EXTRA_HIDE_DBG_VIEW set to true are skipped;
	 * unregDialogReceiver applies the same checks, so registration and unregistration stay paired.
	 */
	public static void regDialogReceiver(Activity activity){
		if(activity == null)
			return;
		boolean isDbg = activity.getIntent().getBooleanExtra(EXTRA_HIDE_DBG_VIEW, false);
		if(isDbg)
			return;

		if(!dialogActivitys.isEmpty()){
			for(int i=0;i<dialogActivitys.size();i++){
				Activity oldActivity = dialogActivitys.get(i);
				unregDialogReceiver(oldActivity);
			}
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction( INTENT_BROADCAST_DIALOG );
		activity.registerReceiver(mDialogReceiver, filter);

		KKDebug.regDebugView(activity);
		dialogActivitys.add( activity );
		
		// If a dialog became current before this activity registered, the broadcast makes it
		// appear here.
		KKDialog dialog = KKServiceUtils.getCurDialog();
		if(dialog != null)
			activity.sendBroadcast( new Intent(INTENT_BROADCAST_DIALOG) );
	}

	public static void unregDialogReceiver(Activity activity){
		if(activity == null)
			return;
		boolean isDbg = activity.getIntent().getBooleanExtra(EXTRA_HIDE_DBG_VIEW, false);		
		if(isDbg)
			return;

		// unregisterReceiver runs only for listed activities, because unregistering a receiver
		// that was never registered with that context throws IllegalArgumentException.
		if(dialogActivitys.remove( activity ))
			activity.unregisterReceiver(mDialogReceiver);
		KKDebug.unregDebugView(activity);
	}

	/**
	 * Returns null when no dialog is current or for any id other than DIALOG_BROADCAST.
	 */
	public static Dialog onCreateDialog(Activity activity, int id){
		Dialog dialog=null;
		switch(id){
		case Defs.DIALOG_BROADCAST:
			KKDialog kkdialog = KKServiceUtils.getCurDialog();
			if(kkdialog != null)
				dialog = kkdialog.create( activity );
			break;
		}
		return dialog;
	}

	public static void onSaveInstanceState(Activity activity){
	}

	/**
	 * Returns 0 and changes nothing for a null context or dialog. Otherwise it dismisses the
	 * previous current dialog, makes kkdialog current and broadcasts the show request.
	 */
	public static int showDialog(Context context, KKDialog kkdialog){
		int id = 0;
		if( context == null || kkdialog==null )
			return id;

		KKDialog curDialog = KKServiceUtils.getCurDialog();
		if( curDialog != null )
			curDialog.dismiss();
		
		KKServiceUtils.setCurDialog(kkdialog);

		context.sendBroadcast( new Intent(INTENT_BROADCAST_DIALOG) );

		// The id is the dialog's hashCode. dismissDialog acts only while this same dialog is still
		// current, so an old id does nothing after another showDialog has replaced it.
		id = kkdialog.hashCode();
		
		return id;
	}

	public static void dismissDialog(int dialogId){
		KKDialog curDialog = KKServiceUtils.getCurDialog();

		if( curDialog == null )
			return;

		if( dialogId == curDialog.hashCode() ){
			curDialog.dismiss();
			KKServiceUtils.setCurDialog(null);
		}
	}

	/**
	 * Activities currently registered with mDialogReceiver; the receiver ignores broadcasts
	 * delivered to any context not in this list.
	 */
	private static ArrayList<Activity> dialogActivitys = new ArrayList<Activity>();
	private final static String INTENT_BROADCAST_DIALOG = "kkbox.broadcast_dialog";

	/**
	 * One receiver instance is registered with each listed activity. For a receiver registered
	 * this way, onReceive gets the context it was registered with, which is the activity to show
	 * the dialog in.
	 */
	private static BroadcastReceiver mDialogReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(!(context instanceof Activity))
				return;
			
			Activity activity = (Activity)context;

			String action = intent.getAction();

			if(INTENT_BROADCAST_DIALOG.equals( action ) &&  dialogActivitys.contains( activity )){
				if(activity != null){
					try{
					// removeDialog discards the dialog the activity has cached for this id, so
					// showDialog builds it again from the current KKDialog instead of reusing the
					// old one.
					activity.removeDialog( Defs.DIALOG_BROADCAST );
					activity.showDialog( Defs.DIALOG_BROADCAST );
					}catch(Exception e){
						// Failures are logged and not rethrown, so the broadcast delivery
						// continues.
						KKDebug.e("DialogUtils.mDialogReceiver", Log.getStackTraceString(e));
					}
				}
            }
		}
		
	};
}
