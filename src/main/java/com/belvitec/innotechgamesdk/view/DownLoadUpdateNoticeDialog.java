/*
 * Shows a notice dialog sized to 80% of the screen, with a title and web page taken from a
 * BoardInfoModel. On confirm it downloads a file with Retrofit into external storage and opens the
 * package installer on it. setInfoModel must be called before confirm is tapped, because
 * retrofitDownload reads the base URL and file name from that model. The download has its own
 * ProgressDialog, driven by a DownloadProgressHandler registered through ProgressHelper. Responses
 * are handled on a single background thread, and a failure closes the progress dialog and posts a
 * toast to the main thread.
 */
package com.belvitec.innotechgamesdk.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.download.DownloadApi;
import com.belvitec.innotechgamesdk.download.DownloadProgressHandler;
import com.belvitec.innotechgamesdk.download.ProgressHelper;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKLoginListener;
import com.belvitec.innotechgamesdk.model.BoardInfoModel;
import com.belvitec.innotechgamesdk.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 下载更新对话框
 */
public class DownLoadUpdateNoticeDialog implements View.OnClickListener {
    private Context context;
    private Dialog dialog;

    private IInnotechSDKLoginListener loginListener;

    private View rootView;
    private TextView titleView;
    private WebView webView;
    private TextView confirmView;
    private ImageView spinnerView;
    private AnimationDrawable spinner;

    /**
     * Must be set through setInfoModel before the confirm button is used; retrofitDownload
     * dereferences it without a null check.
     */
    private BoardInfoModel infoModel;

    public DownLoadUpdateNoticeDialog(Context context, IInnotechSDKLoginListener loginListener) {
        this.context = context;
        this.loginListener = loginListener;
        init();
    }

    private void init() {
        rootView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_download_update_notice, null);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        webView = (WebView) rootView.findViewById(R.id.webView);
        spinnerView = (ImageView) rootView.findViewById(R.id.iv_spinner);
        // The spinner ImageView's background must be an AnimationDrawable, or this cast throws.
        spinner = (AnimationDrawable) spinnerView.getBackground();
        confirmView = (TextView) rootView.findViewById(R.id.tv_confirm);
        confirmView.setOnClickListener(this);

        if (infoModel != null) {
            if (!TextUtils.isEmpty(infoModel.getBoard_title())) {
                titleView.setText(infoModel.getBoard_title());
                if (!TextUtils.isEmpty(infoModel.getBoard_title_color())) {
                    // The stored color has no leading '#': e.g. "FF8800" becomes "#FF8800".
                    // parseColor throws on a string it can't read.
                    titleView.setTextColor(Color.parseColor("#" + infoModel.getBoard_title_color()));
                }
            }
            if (!TextUtils.isEmpty(infoModel.getBoard_content())) initWeb(infoModel.getBoard_content());
        }

        dialog = new Dialog(context , R.style.uh_dialog);
        dialog.setContentView(rootView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Computed in double and truncated: a 1920×1080 screen gives a 1536×864 window.
        attributes.width = (int)(1.0 * Utils.getScreenWidth(context) * 0.8);
        attributes.height = (int)(1.0 * Utils.getScreenHeight(context) * 0.8);
        window.setAttributes(attributes);
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_confirm) {
            // Each tap starts a separate download with its own progress dialog; this notice dialog
            // is not dismissed.
            retrofitDownload();
        }
    }

    public DownLoadUpdateNoticeDialog setInfoModel(BoardInfoModel infoModel) {
        this.infoModel = infoModel;
        // Updates the already-inflated views at once, so it can be chained right after the
        // constructor; a null model throws here.
        if (!TextUtils.isEmpty(infoModel.getBoard_title())) {
            titleView.setText(infoModel.getBoard_title());
            if (!TextUtils.isEmpty(infoModel.getBoard_title_color())) {
                titleView.setTextColor(Color.parseColor("#" + infoModel.getBoard_title_color()));
            }
        }
        if (!TextUtils.isEmpty(infoModel.getBoard_content())) initWeb(infoModel.getBoard_content());
        return this;
    }

    private void initWeb(String url) {
        // The board content is loaded as a URL, not as HTML.
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { // 重写此方法表明点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); //设置js可用
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//设置缓存模式
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 重新从网络加载 特殊处理某个页面时使用，不使用缓存
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs 0–100. Below 100 the spinner animates; at 100 it stops and its
                // view is set GONE, and nothing here makes it visible again for later link loads.
                if (100 == newProgress) {
                    spinner.stop();
                    spinnerView.setVisibility(View.GONE);
                    // Makes the WebView fully opaque once the page has finished loading.
                    webView.setAlpha(1.0f);
                } else {
                    spinner.start();
                }
            }
        });
    }

    private void retrofitDownload() {
        final ProgressDialog dialog = new ProgressDialog(context);
        // Max and progress are both set in whole megabytes below, so the label reads like "1 MB/5
        // MB".
        dialog.setProgressNumberFormat("%1d MB/%2d MB");
        dialog.setTitle(context.getString(R.string.uh_download));
        dialog.setMessage(context.getString(R.string.uh_downloading));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.show();
        OkHttpClient.Builder builder = ProgressHelper.addProgress(null);
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(infoModel.getBaseUrl())
                .client(builder.build())
                // onResponse reads and writes the file, which a device refuses on the main thread
                .callbackExecutor(Executors.newSingleThreadExecutor())
                .build();
        DownloadApi service = retrofit.create(DownloadApi.class);
        DownloadProgressHandler handler = new DownloadProgressHandler() {
            @Override
            protected void onProgress(long bytesRead, long contentLength, boolean done) {
                Log.e("是否在主线程中运行", String.valueOf(Looper.getMainLooper() == Looper.myLooper()));
                // Integer math: 2,000,000 of 8,000,000 bytes logs "25% done".
                Log.e("onProgress", String.format("%d%% done\n", (100 * bytesRead) / contentLength));
                Log.e("done", "--->" + String.valueOf(done));
                // Both values are truncated to whole MB: 5,500,000 bytes gives 5, and a file under
                // 1 MB shows 0/0.
                dialog.setMax((int) (contentLength / 1024 / 1024));
                dialog.setProgress((int) (bytesRead / 1024 / 1024));
                if (done) {
                    // Here the handler closes the progress dialog when it reports done; onFailure
                    // also closes it on errors.
                    dialog.dismiss();
                }
            }
        };
        // Registered before the call is enqueued, so it is in place when bytes start arriving.
        ProgressHelper.setProgressHandler(handler);
        // The model's file name serves both as the request path and as the name of the saved file.
        Call<ResponseBody> call = service.retrofitDownload(infoModel.getUrlName());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                InputStream bodyInputStream;
                FileOutputStream fileOutputStream = null;
                try {
                    if (!response.isSuccessful()) {
                        // Sends non-2xx replies through the catch block into onFailure, the same
                        // way as I/O errors.
                        throw new IOException("HTTP " + response.code());
                    }
                    bodyInputStream = response.body().byteStream();
                    File baseDir = Environment.getExternalStorageDirectory();
                    File file = new File(baseDir, infoModel.getUrlName());
                    // Stops names such as "../x.apk" from writing outside the storage root.
                    if (!isInsideDirectory(baseDir, file)) {
                        throw new IOException("Invalid file name: " + infoModel.getUrlName());
                    }
                    fileOutputStream = new FileOutputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(bodyInputStream); //优化数据的读取率
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1 KB chunks until read returns -1 at the end of the stream,
                    // flushing after each chunk.
                    while ((len = bis.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                        fileOutputStream.flush();
                    }
                    fileOutputStream.close();
                    bis.close();
                    bodyInputStream.close();
                    //下载完毕后，直接弹出安装界面
                    Intent intent = new Intent("android.intent.action.VIEW");
                    // Starting an activity from a context that is not an Activity requires a new
                    // task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String filePath = Environment.getExternalStorageDirectory() + File.separator + infoModel.getUrlName();
                    // Rebuilds the path from the same root and name as the file just written; the
                    // APK MIME type makes the system open it with the package installer.
                    intent.setDataAndType(Uri.parse("file://" + filePath)
                            , "application/vnd.android.package-archive");
                    context.startActivity(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Calls this callback's own onFailure, so I/O errors get the same
                    // dismiss-and-toast handling as network failures.
                    onFailure(call, e);
                } finally {
                    // on success these are closed already; closing again does nothing
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException ignored) {
                    }
                    // body() is null for unsuccessful responses, hence the check.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // This is the local ProgressDialog, which shadows the field; the notice dialog
                // stays open, so the user can tap confirm again.
                dialog.dismiss();
                // Callbacks run on the single-thread executor, which has no Looper, so the toast
                // is posted to the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.uh_error_download, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        // Canonical paths resolve ".", ".." and symlinks before the prefix check.
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/sdcard2/a" from passing for base
        // "/sdcard". For example, base "/storage/emulated/0" with the name "../x" resolves to
        // "/storage/emulated/x", which fails.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
