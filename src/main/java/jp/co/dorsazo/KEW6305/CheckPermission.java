/*
 * Reports the state of runtime permissions and, when one is not held, asks for it at once with
 * request code 0. isFileAccess chains two checks, reading and then writing external storage.
 */
package jp.co.dorsazo.KEW6305;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

public class CheckPermission {
	public enum PermissionResult{GRANTED, DENIED, APP_OP}
	/**
	 * Both paths that lack the permission send a request. DENIED means the system advises showing
	 * a rationale, and APP_OP means it does not. The result reflects the state before the user
	 * answers, since the request does not wait for a reply.
	 */
	public static PermissionResult isPermission(Activity activity, String permission){
		PermissionResult res;
		if (PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED) {
		    // パーミッション取得済み
			res=PermissionResult.GRANTED;
		} else {
		    // パーミッション未取得の場合
		    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
		        // パーミッションに対して、拒否された場合
	            ActivityCompat.requestPermissions(activity, new String[]{permission},0);
				res=PermissionResult.DENIED;
		    } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission},0);
				res=PermissionResult.APP_OP;
		    }
		}
		return res;
	}

	public static PermissionResult isFileAccess(Activity activity){
		PermissionResult res;
		// Write access is checked only if read is granted, and the result of the last check made
		// is returned.
		res=isPermission(activity,  Manifest.permission.READ_EXTERNAL_STORAGE);
		switch(res){
			case GRANTED:
				res=isPermission(activity,  Manifest.permission.WRITE_EXTERNAL_STORAGE);
				switch(res){
				case GRANTED:
					break;
				case DENIED:
					break;
				case APP_OP:
					break;
				}
				break;
			case DENIED:
			case APP_OP:
				break;
		}
		return res;
	}
}
