package com.evvano.tv;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    private volatile boolean isTvOtaDownloadInProgress = false;
    private File pendingTvOtaApkFile = null;

    private void downloadAndInstallTvApkInApp(
            String apkUrl, 
            String expectedSha256, 
            ProgressBar progressBar, 
            TextView percentText, 
            TextView detailsText, 
            TextView statusTitle, 
            Button actionButton
    ) {
        isTvOtaDownloadInProgress = true;
        runOnUiThread(() -> {
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
                progressBar.setProgress(0);
            }
            if (statusTitle != null) statusTitle.setText("Conectando con el servidor...");
            if (percentText != null) percentText.setText("0%");
            if (detailsText != null) detailsText.setText("Iniciando descarga segura...");
        });

        Executors.newSingleThreadExecutor().execute(() -> {
            HttpURLConnection connection = null;
            try {
                int responseCode = -1;
                String currentUrl = apkUrl;
                String versionName = com.evvano.tv.ConfigManager.getAppVersionName(this);
                // Follow up to 5 redirects by hand; a redirect without a usable target leaves no connection
                for (int redirects = 0; redirects < 5; redirects++) {
                    URL url = new URL(currentUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (Linux; Android 10; TV) AppleWebKit/537.36 Chrome/124.0.0.0 SerieXionTV/" + versionName
                    );
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(60000);
                    connection.connect();

                    responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_MOVED_PERM &&
                            responseCode != HttpURLConnection.HTTP_MOVED_TEMP &&
                            responseCode != HttpURLConnection.HTTP_SEE_OTHER &&
                            responseCode != 307 &&
                            responseCode != 308) {
                        break;
                    }
                    String nextUrl = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = null;
                    if (nextUrl == null || nextUrl.trim().isEmpty()) break;
                    currentUrl = new URL(url, nextUrl.trim()).toString();
                }

                if (connection != null && responseCode == HttpURLConnection.HTTP_OK) {
                    long fileLength = -1;
                    try {
                        String contentLengthHeader = connection.getHeaderField("Content-Length");
                        if (contentLengthHeader != null && !contentLengthHeader.trim().isEmpty()) {
                            fileLength = Long.parseLong(contentLengthHeader.trim());
                        }
                    } catch (Exception ignored) {
                    }
                    if (fileLength <= 0) fileLength = connection.getContentLength();

                    File downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (downloadsDir == null) downloadsDir = getCacheDir();
                    File apkFile = new File(downloadsDir, "seriexion_tv_update.apk");

                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    String ota_from_ver = com.evvano.tv.ConfigManager.getAppVersionName(this);
                    int ota_from_build = com.evvano.tv.ConfigManager.getAppBuildCode(this);
                    sendTvOtaEventAsync("download_started", ota_from_ver, ota_from_build, "", 0, "Descarga APK TV iniciada");
                    long finalFileLength = fileLength;
                    runOnUiThread(() -> {
                        if (progressBar != null) {
                            progressBar.setIndeterminate(finalFileLength <= 0);
                        }
                        if (statusTitle != null) statusTitle.setText("Descargando actualización...");
                    });

                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(apkFile)) {

                        byte[] data = new byte[16384];
                        long total = 0;
                        int count;
                        long lastUpdate = 0;

                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                            messageDigest.update(data, 0, count);

                            // Refresh the progress UI at most every 150 ms, and always once the download is complete
                            long now = System.currentTimeMillis();
                            if (now - lastUpdate > 150 || (finalFileLength > 0 && total >= finalFileLength)) {
                                lastUpdate = now;
                                int percent = (finalFileLength > 0) ? (int) Math.min(100, (total * 100 / finalFileLength)) : 0;
                                long downloadedMb = total;
                                long totalMb = finalFileLength;
                                runOnUiThread(() -> {
                                    String downMbString = String.format(Locale.US, "%.1f", downloadedMb / (1024.0 * 1024.0));
                                    if (totalMb > 0) {
                                        if (progressBar != null) {
                                            progressBar.setIndeterminate(false);
                                            progressBar.setProgress(percent);
                                        }
                                        if (percentText != null) percentText.setText(percent + "%");
                                        String totalMbString = String.format(Locale.US, "%.1f", totalMb / (1024.0 * 1024.0));
                                        if (detailsText != null) detailsText.setText(downMbString + " MB / " + totalMbString + " MB");
                                    } else {
                                        if (progressBar != null) progressBar.setIndeterminate(true);
                                        if (percentText != null) percentText.setText("...");
                                        if (detailsText != null) detailsText.setText(downMbString + " MB descargados");
                                    }
                                });
                            }
                        }

                        output.flush();
                    }

                    runOnUiThread(() -> {
                        if (progressBar != null) {
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(100);
                        }
                        if (statusTitle != null) statusTitle.setText("Verificando integridad SHA-256...");
                        if (percentText != null) percentText.setText("100%");
                    });
                    sendTvOtaEventAsync("download_completed", com.evvano.tv.ConfigManager.getAppVersionName(this), com.evvano.tv.ConfigManager.getAppBuildCode(this), "", 0, "APK TV descargado");

                    if (expectedSha256 != null && !expectedSha256.isEmpty()) {
                        byte[] digest = messageDigest.digest();
                        StringBuilder hexString = new StringBuilder();
                        for (byte b : digest) {
                            hexString.append(String.format(Locale.US, "%02x", b));
                        }
                        String calculatedChecksum = hexString.toString();
                        if (!expectedSha256.equalsIgnoreCase(calculatedChecksum)) {
                            apkFile.delete();
                            sendTvOtaEventAsync("installation_failed", com.evvano.tv.ConfigManager.getAppVersionName(this), com.evvano.tv.ConfigManager.getAppBuildCode(this), "", 0, "SHA-256 inválido");
                            throw new Exception("Firma SHA-256 no coincide. Reintenta.");
                        }
                    }

                    PackageInfo installedPackage = getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
                    if (installedPackage == null || !getPackageName().equals(installedPackage.packageName)) {
                        apkFile.delete();
                        sendTvOtaEventAsync("installation_failed", com.evvano.tv.ConfigManager.getAppVersionName(this), com.evvano.tv.ConfigManager.getAppBuildCode(this), "", 0, "Paquete incompatible o corrupto");
                        throw new Exception("Paquete incompatible para " + getPackageName());
                    }
                    pendingTvOtaApkFile = apkFile;
                    sendTvOtaEventAsync("integrity_verified", com.evvano.tv.ConfigManager.getAppVersionName(this), com.evvano.tv.ConfigManager.getAppBuildCode(this), installedPackage.versionName != null ? installedPackage.versionName : "", installedPackage.versionCode, "SHA-256 y APK verificados");

                    runOnUiThread(() -> {
                        if (progressBar != null) {
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(100);
                        }
                        if (percentText != null) percentText.setText("100%");
                        if (statusTitle != null) statusTitle.setText(com.evvano.tv.SxI18n.t(this, "ota_done"));
                        if (actionButton != null) {
                            actionButton.setEnabled(true);
                            actionButton.setText(com.evvano.tv.SxI18n.t(this, "ota_install"));
                            actionButton.setOnClickListener(v -> launchTvPackageInstaller(apkFile));
                        }
                        launchTvPackageInstaller(apkFile);
                    });
                } else {
                    String safeMessage = (connection != null) ? connection.getResponseMessage() : "Sin respuesta";
                    throw new Exception("HTTP " + responseCode + ": " + safeMessage);
                }
            } catch (Exception e) {
                Log.e("TV_UPDATE", "Error downloading in-app APK", e);
                runOnUiThread(() -> {
                    if (progressBar != null) progressBar.setIndeterminate(false);
                    if (statusTitle != null) statusTitle.setText("Error: " + e.getMessage());
                    if (actionButton != null) {
                        actionButton.setEnabled(true);
                        actionButton.setText(com.evvano.tv.SxI18n.t(this, "ota_retry"));
                        actionButton.setOnClickListener(v -> {
                            actionButton.setEnabled(false);
                            actionButton.setText(com.evvano.tv.SxI18n.t(this, "ota_downloading"));
                            downloadAndInstallTvApkInApp(apkUrl, expectedSha256, progressBar, percentText, detailsText, statusTitle, actionButton);
                        });
                    }
                    Toast.makeText(this, "Error al actualizar: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            } finally {
                isTvOtaDownloadInProgress = false;
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void launchTvPackageInstaller(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(this, "El archivo de actualización no fue encontrado", Toast.LENGTH_SHORT).show();
            return;
        }

        pendingTvOtaApkFile = apkFile;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    String ota_from_ver = com.evvano.tv.ConfigManager.getAppVersionName(this);
                    int ota_from_build = com.evvano.tv.ConfigManager.getAppBuildCode(this);
                    sendTvOtaEventAsync("authorization_pending", ota_from_ver, ota_from_build, "", 0, "Esperando permiso instalar fuentes desconocidas");
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Toast.makeText(this, "Autoriza instalar apps para SerieXion TV y vuelve para instalar automáticamente", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            pendingTvOtaApkFile = null;
            getSharedPreferences("evvano_tv_prefs", android.content.Context.MODE_PRIVATE).edit()
                .putInt("tv_pending_ota_from_build", com.evvano.tv.ConfigManager.getAppBuildCode(this))
                .putString("tv_pending_ota_from_ver", com.evvano.tv.ConfigManager.getAppVersionName(this))
                .apply();
            String ota_from_ver = com.evvano.tv.ConfigManager.getAppVersionName(this);
            int ota_from_build = com.evvano.tv.ConfigManager.getAppBuildCode(this);
            sendTvOtaEventAsync("installer_opened", ota_from_ver, ota_from_build, "", 0, "Instalador Android abierto (esperando confirmación en próximo arranque)");

            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.setClipData(ClipData.newRawUri("apk", apkUri));
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(installIntent);
        } catch (Exception e) {
            Log.e("TV_UPDATE", "Error launching package installer", e);
            try {
                Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
                Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                installIntent.setData(apkUri);
                installIntent.setClipData(ClipData.newRawUri("apk", apkUri));
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(installIntent);
            } catch (Exception ex) {
                Toast.makeText(this, "No se pudo iniciar el instalador: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

}
