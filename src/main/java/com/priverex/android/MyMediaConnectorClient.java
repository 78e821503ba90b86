package com.priverex.android;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.talbenor.utils.Checks;

import java.io.File;
import java.util.Vector;

/** This class takes care of updating Android's 
 * media store, including photo albums.
 * Use it with MediaScannerConnection like this:
 * 
 * MyMediaConnectorClient client = new MyMediaConnectorClient(files);
 * MediaScannerConnection msc = new MediaScannerConnection(context.getApplicationContext(), client);
 * client.setScanner(msc);
 * msc.connect();
 */
public class MyMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient {
	
	/**
	 * Must be set through setScanner before connect, since both callbacks use it.
	 */
	private MediaScannerConnection _scanner = null;
	private Vector<File> _file;
	
	public MyMediaConnectorClient(Vector<File> file) { 
		this._file = file;
	}

	@Override
	public void onMediaScannerConnected() {
		if(_file==null || _file.isEmpty())
			return;
		for(File f : _file)
			_scanner.scanFile(f.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Checks.GeneralLog("MEDIA SCANNER", "Finished scanning!");
		// Disconnects once the last file's path is reported. This relies on the path matching
		// getAbsolutePath. With no files, any callback disconnects.
		if( _file==null || _file.isEmpty() || path.equals(_file.lastElement().getAbsolutePath()) ) {
			_scanner.disconnect();
			Checks.GeneralLog("MEDIA SCANNER", "disconnect!!!");
		}
	}
	
	public void setScanner(MediaScannerConnection scanner) {
		this._scanner = scanner;
	}

}
