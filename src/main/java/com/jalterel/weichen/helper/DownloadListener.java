/*
 * Callbacks a downloader reports through: start (with a size, or with source, target and type),
 * progress position, interruption and completion.
 */
package com.jalterel.weichen.helper;

public interface DownloadListener {
	
    //开始下载状态
	void startDownloadState(int size);
	
	//开始下载状态,参数分别为url,本地保存路径,资源类型
	void startDownloadState(String url, String localPath, int type);
	
    //中止下载状态
	void downloadBreak(int position);
	
    //结束下载状态
	void downloadEnd();
	
    //下载状态
	void downloadState(int position);
}
