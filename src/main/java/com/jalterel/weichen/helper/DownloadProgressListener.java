/*
 * Single callback through which a download size is reported to a listener.
 */
package com.jalterel.weichen.helper;

public interface DownloadProgressListener {  
    public void onDownloadSize(int size);   
}
