// Stand-in for the native renderer (libriftplayer, not in this project): a Robolectric shadow of
// MainActivity that replaces its static block, so no library is loaded, and its native methods.
// It keeps each call, name and arguments, in order, for runs and tests to read.
package com.lanlevik.ThreeSixtyStories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import com.oculusvr.vrlib.VrActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
	public static final long APP_PTR = 1;
	public static final List<String> calls = new ArrayList<String>();

	/** Whether the renderer has been told name. */
	public static boolean called(String name) {
		// Matches on the name plus "(", so called("nativeLoadPano") stays false when only
		// nativeLoadPanoImage has been called.
		for (String call : calls) {
			if (call.startsWith(name + "(")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the arguments as Arrays.toString gives them with the brackets stripped, so
	 * call("nativeSetShowBlack", 1L, true) stores "nativeSetShowBlack(1, true)", and a call with
	 * no arguments stores "name()".
	 */
	static void call(String name, Object... args) {
		String arguments = Arrays.toString(args);
		calls.add(name + "(" + arguments.substring(1, arguments.length() - 1) + ")");
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public static long nativeSetAppInterface(VrActivity activity) {
		call("nativeSetAppInterface", activity);
		return APP_PTR;
	}

	@Implementation
	public static void nativeLoadPanoImage(long appPtr, String panoName) {
		call("nativeLoadPanoImage", appPtr, panoName);
	}

	@Implementation
	public static void nativeLoadPano3DImage(long appPtr, String depthUrl, String leftUrl) {
		call("nativeLoadPano3DImage", appPtr, depthUrl, leftUrl);
	}

	@Implementation
	public static void nativeLoadRPZ(long appPtr, String panoPath, String caption) {
		call("nativeLoadRPZ", appPtr, panoPath, caption);
	}

	@Implementation
	public static void nativeFrameAvailable(long appPtr) {
		call("nativeFrameAvailable", appPtr);
	}

	@Implementation
	public static void nativeSetShowBlack(long appPtr, boolean black) {
		call("nativeSetShowBlack", appPtr, black);
	}

	@Implementation
	public static void nativeOrientScreen(long appPtr) {
		call("nativeOrientScreen", appPtr);
	}

	@Implementation
	public static void nativeSetAtEndOfChapter(long appPtr, boolean atEndOfChapter, String endOfChapterText) {
		call("nativeSetAtEndOfChapter", appPtr, atEndOfChapter, endOfChapterText);
	}

	@Implementation
	public static void nativeSetBillboardedText(long appPtr, String string, float pitchDegrees, float yawDegrees, float scale, long visible) {
		call("nativeSetBillboardedText", appPtr, string, pitchDegrees, yawDegrees, scale, visible);
	}

	@Implementation
	public static void nativeSetPauseTimeLine(long appPtr, boolean pause) {
		call("nativeSetPauseTimeLine", appPtr, pause);
	}

	@Implementation
	public static void nativeSetInputIsDisabled(long appPtr, boolean disabled) {
		call("nativeSetInputIsDisabled", appPtr, disabled);
	}

	@Implementation
	public static void nativeShowDownloadingText(long appPtr, boolean show, int progress) {
		call("nativeShowDownloadingText", appPtr, show, progress);
	}

	@Implementation
	public static void nativeSetIsLoadingRss(long appPtr, boolean loading) {
		call("nativeSetIsLoadingRss", appPtr, loading);
	}

	@Implementation
	public static void nativeInitPanoThumbnailsView(long appPtr, String rpzsDownloadFolder) {
		call("nativeInitPanoThumbnailsView", appPtr, rpzsDownloadFolder);
	}

	@Implementation
	public static void nativeShowThumbnails(long appPtr) {
		call("nativeShowThumbnails", appPtr);
	}

	@Implementation
	public static void nativeDisplayNoWifi(long appPtr) {
		call("nativeDisplayNoWifi", appPtr);
	}

	@Implementation
	public static void nativeActivateStillsViews(long appPtr) {
		call("nativeActivateStillsViews", appPtr);
	}

	@Implementation
	public static void nativeForceThumbnailRefresh(long appPtr) {
		call("nativeForceThumbnailRefresh", appPtr);
	}

	@Implementation
	public static void nativeResetPanorama(long appPtr) {
		call("nativeResetPanorama", appPtr);
	}
}
