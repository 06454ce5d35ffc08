/*
 * Exposes the download service's one call. The Observable it returns is not scheduled here, so the
 * caller picks the threads and must close the ResponseBody after reading it.
 */
package im.kuaipai.net.manager;

import im.kuaipai.net.serviceapi.DownloadService;

import okhttp3.ResponseBody;

import rx.Observable;

/**
 * Streams files from absolute URLs.
 */
public class DownloadManager extends BaseManager {
    private DownloadService downloadService;

    @Override
    protected void setApi() {
        downloadService = httpApi.getServiceInstance(DownloadService.class);
    }

    public Observable<ResponseBody> downloadFileRequest(String fileUrl) {
        return downloadService.downloadFile(fileUrl);
    }
}
