/*
 * Carries startup data: a version string and an array of Channels, each with an id, a live value
 * and two live-video strings. The only logic picks between the full and the low stream by asking
 * the system about mobile connectivity on each call, so the answer can change while the object
 * lives.
 */
package com.caldato.android.dataModel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class InitData {
	public static class Channels {
		private String _id;
		private String _live;
		private String live_video;
		private String live_video_low;
		
		/**
		 * Parses the id text on every call and returns -1 for null or non-numeric text.
		 */
		public int getId() {
			int result = -1;
			
			try {
				result = Integer.parseInt(_id);
			}
			catch(Exception ex)
			{
				result = -1;
			}
			
			return result;
		}
		
		public void setId(String id) {
			this._id = id;
		}

		public String getLive() {
			return _live;
		}

		public void setLive(String live) {
			this._live = live;
		}

		/**
		 * Checks the mobile interface, not whichever network is active: if it is absent or not
		 * connected the full live_video is returned, otherwise the phone's network type decides,
		 * so e.g. a connected HSPA link returns live_video_low.
		 */
		public String getLive_video(Context context) {
			String result = live_video;
			ConnectivityManager cm  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// on mobile data only LTE (or an unknown type) gets the full-quality stream
			if (activeNetInfo != null && activeNetInfo.isConnected()) {
	            TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	            
	            switch (telMan.getNetworkType()) {

		        case TelephonyManager.NETWORK_TYPE_LTE:
		        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		        	result = live_video;
		            break;

		        default:
		        	result = live_video_low;
		        	break;
		        }	
			}

			return result;
		}

		public void setLive_video(String live_video) {
			this.live_video = live_video;
		}

		public void setLive_video_low(String live_video_low) {
			this.live_video_low = live_video_low;
		}
	}
	
	private Channels[] _channels;
	private String _version;
	
	public Channels[] getChannels() {
		return _channels;
	}

	public void setChannels(Channels[] channels) {
		this._channels = channels;
	}
	
	public String getVersion() {
		return _version;
	}

	public void setVersion(String version) {
		this._version = version;
	}
}
