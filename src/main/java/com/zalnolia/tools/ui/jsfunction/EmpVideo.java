/*
 * Plays a video file for page scripts inside a positioned dialog. Load must come first: it builds
 * a SurfaceView inside a Dialog and a MediaPlayer whose source is either downloaded from the
 * configured server or resolved locally. Play then sizes, positions and shows the dialog. Showing
 * it creates the surface, and surfaceCreated attaches the player and prepares it asynchronously.
 * When preparation finishes, onPrepared starts playback. Pause, resume, stop and dispose act on
 * the player that load created.
 */
package com.zalnolia.tools.ui.jsfunction;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.zalnolia.tools.utils.Utils;

import java.io.IOException;

import unnamed.VideoDismissListener;

/**
 * 处理视频文件播放的JS上下文对象
 * <p>
 * <ul>
 *  <li>var mp = load(path,name)</li>
 *  <li>play(mp,startX,startY,width,height)</li>
 *  <li>stop(mp)</li>
 *  <li>pause(mp)</li>
 *  <li>resume(mp)</li>
 *  <li>dispose(mp)</li>
 * </ul>
 * </p>
 */

public class EmpVideo implements MediaPlayer.OnPreparedListener,SurfaceHolder.Callback{

	/** 动态显示媒体文件 视图界面。*/
	private SurfaceView surfaceView;
	
	/**
	 * The holder and dialog are created in load and used by play, stop and the surface callbacks,
	 * so those methods do nothing until load has run.
	 */
	private SurfaceHolder surfaceHolder;
	private Dialog dialog;
	/** 媒体处理对象 */
	private MediaPlayer mediaPlayer;
	final String codeOne = "1";
	final String codeTwo = "2";
	final String codeThree = "3";
	final String codeFour = "4";
	final String codeFive = "5";
	final String codeSix = "6";
	/*文件流对象*/
	private AssetFileDescriptor assetDescriptor;

	/**
	 * 加载文件，同时可以播放动态信息。
	 * @param filePath 播放文件的存放路径
	 * @param fileName 播放文件的文件名称
	 * */
	public Object load(String filePath,String fileName){
		// With an empty path, nothing is rebuilt and the method returns whatever player an earlier
		// load left, or null.
		if(!TextUtils.isEmpty(filePath)){
			Activity activity = Utils.getActivity();
			surfaceView = new SurfaceView(activity);   
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS) ;
			surfaceHolder.addCallback(this);
			
			dialog = new Dialog(activity,Utils.getResourcesId(activity, "Dialog_One", "style"));
			dialog.setContentView(surfaceView);
			dialog.setOnDismissListener(new VideoDismissListener(this));
			try {
				// A path starting with "/" is treated as server-relative. It is appended to the
				// configured SERVER_URI, downloaded and cached, and no player is made if the
				// download yields no path.
				if(filePath.startsWith("/")){
					String url = Utils.getConfigStringFormAsset(activity, "SERVER_URI").concat(filePath);
					// Keeps the text after the last "/" as the cache file name. For example,
					// "/media/a.mp4" gives "a.mp4".
					String fileSaveName = filePath.substring(
							filePath.lastIndexOf("/") + 1, filePath.length());
					String cachePath = Utils.downloadAndSaveFile(url,
							fileSaveName);
					if (!TextUtils.isEmpty(cachePath)) {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(cachePath);
						mediaPlayer.setOnPreparedListener(this);
					}
				}else{
					Object localFileObj = Utils.getLocalFilePath(filePath);
					if(localFileObj != null){
						mediaPlayer = new MediaPlayer();
						if(localFileObj instanceof String){
							mediaPlayer.setDataSource((String)localFileObj);
						}else if(localFileObj instanceof AssetFileDescriptor){
							// A local lookup returns either a path string or an asset descriptor.
							// MediaPlayer keeps its own copy of the descriptor, so closing it
							// right after setDataSource is allowed.
							assetDescriptor = (AssetFileDescriptor)localFileObj;
							mediaPlayer.setDataSource(assetDescriptor.getFileDescriptor(),
									assetDescriptor.getStartOffset(), assetDescriptor.getLength());
							assetDescriptor.close();
							assetDescriptor = null;
						}
						mediaPlayer.setOnPreparedListener(this);
					}
				}
			} catch (IOException e) {
				Utils.printException(e);
			}
		}
		// The player is returned to the script as its handle. It is null when no source could be
		// resolved.
		return mediaPlayer;
	}
	
	public static MediaPlayer getMediaPlayer(EmpVideo video){
		return video.mediaPlayer;
	}
	
	/**
	 * 停止播放，同时释放资源，调用此方法后，无法再次播放。
	 * */
	public void dispose(){
		try {
			if(mediaPlayer != null){
				mediaPlayer.release();
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
	/**
	 * 准备完成后开始播放
	 * */
	@Override
	public void onPrepared(MediaPlayer arg0) {
		Utils.printOutToConsole("onprepared ");
		// Called after prepareAsync completes, so playback begins only once the surface is
		// attached.
		arg0.start();
	}
	/**
	 * 暂停播放视频
	 * */
	public void pause(){
		try {
			if(mediaPlayer != null){
				mediaPlayer.pause();
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
	/**
	 * 播放视频 startX 为开始的坐标显示坐标（背景为视图左上方），width，height表示播放视频的长度与宽度。
	 * @param startX:距离左边距的距离
	 * @param startY：距离上边距的距离
	 * @param width:视图动态显示的宽度
	 * @param height::视图动态显示的高度
	 * */
	public void play(int startX, int startY,int width,int height){
		try {
			if(dialog !=null && mediaPlayer != null){
				// A width or height of zero or less keeps the dialog's current size, while the
				// position is still applied.
				if(width > 0 && height > 0){
					dialog.getWindow().setLayout(width, height);
				}
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				// Top-left gravity makes x and y offsets from the window's top-left corner. For
				// example, play(10, 20, 320, 240) shows a 320×240 window 10 pixels from the left
				// and 20 from the top.
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.x = startX;
				params.y = startY;
				dialog.show();
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
	
	/**
	 * 继续播放视频
	 * */
	public void resume(){
		try {
			if(mediaPlayer != null){
				mediaPlayer.start();
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
	/**
	 * 终止播放，并关闭视频窗口。
	 * */
	public void stop(){
		try {
			if(dialog != null && mediaPlayer != null){
				mediaPlayer .stop();
				// Dismissing the dialog also fires the dismiss listener set in load.
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		Utils.printOutToConsole("surfaceChanged");
	}
	/**实现媒体文件播放。*/
	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		Utils.printOutToConsole("surfaceCreated");
		try {
			if(mediaPlayer != null){
				mediaPlayer.setDisplay(arg0);
				// Runs each time the dialog's surface is created. After stop the player is in the
				// stopped state, from which prepareAsync is allowed, so showing the dialog again
				// replays the video from the start.
				mediaPlayer.prepareAsync();
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		Utils.printOutToConsole("surfaceDestroyed");
	}
}
