package com.belvitec.innotechgamesdk.download;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Downloads a file relative to the Retrofit base URL, streamed rather than held in memory.
 */
public interface DownloadApi {

    @Streaming
    @GET
    Call<ResponseBody> retrofitDownload(@Url String urlName);
}
