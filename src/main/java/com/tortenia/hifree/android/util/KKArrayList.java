/*
 * Extends ArrayList so that get returns null for a failing index, such as one out of range,
 * logging the stack trace instead of throwing.
 */
package com.tortenia.hifree.android.util;

import android.util.Log;

import com.tortenia.hifree.android.share.KKDebug;

import java.util.ArrayList;

public class KKArrayList<E> extends ArrayList<E> {

	@Override
	public E get(int index) {
		E element = null;
		try{
			element = super.get(index);
		}catch(Exception e){
			KKDebug.e(Log.getStackTraceString(e));
		}
		return element;
	}

}
