/*
 * Static helpers used across the app: toasts and alert dialogs, recursive file deletion and
 * copying, reading files and streams into strings, clipboard access, mail, market and URL intents,
 * and network probes. File reading flows from getFileContent into getInputStreamContent.
 * getGateway reuses that path to parse the kernel routing table, and pingHost reuses the stream
 * reader for ping output. Failures are mostly absorbed into null, zero, empty text, false or a
 * fallback host, while copyFiles and getInputStreamContent pass IOException to the caller.
 */
package com.ralreren.vpn;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Util {

    private static final String TAG = "doE.Utils";

    static void showShortToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    static void showShortToastMessage(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    static void showLongToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    static void showLongToastMessage(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }

    public static void showErrorMessage(Context c, String message) {
        createErrorDialog(c, message, null).show();
    }

    static void showErrorMessage(Context c, String message, DialogInterface.OnClickListener listener) {
        createErrorDialog(c, message, listener).show();
    }

    static void showMessageDialog(Context c, String message) {
        createDialog(c, message, null).show();
    }

    static void showMessageDialog(Context c, String message, DialogInterface.OnClickListener listener) {
        createDialog(c, message, listener).show();
    }

    static void deleteFile(String path) {
        deleteFile(new File(path));
    }

    /**
     * Deletes a file or directory.
     * 
     * @param path
     *            to file to delete
     * @param toDeleteSelf
     *            whether to delete the file or directory itself. Can be used to
     *            clear the directory leaving the directory available.
     */
    static void deleteFile(String path, boolean toDeleteSelf) {
        deleteFile(new File(path), toDeleteSelf);
    }

    static void deleteFile(File f) {
        deleteFile(f, true);
    }

    /**
     * Recurses depth first so each directory is emptied before its own delete, since File.delete
     * cannot remove a non-empty directory. Children are always deleted; toDeleteSelf applies only
     * to the top entry.
     */
    static void deleteFile(File f, boolean toDeleteSelf) {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                deleteFile(c, true);
            }
        }
        if (toDeleteSelf) {
            f.delete();
        }
    }

    static boolean isFileOrEmptyDirectory(String path) {
        File f = new File(path);
        // True for any path that is not a directory, including one that does not exist, and for a
        // directory whose listing is null or has no entries.
        return !f.isDirectory() || (f.list() == null) || (f.list().length == 0);
    }

    static boolean copyFiles(String sourcePath, String targetPath) throws IOException {
        return copyFiles(new File(sourcePath), new File(targetPath));
    }

    /**
     * Copies all files and directories from source to target location. If
     * source is a file, then it is directly copied to target. If source is a
     * directory, then all its files and sub-directories will be copied to the
     * target directory. If target directory exists then its content is over
     * written. Subdirectories will be created as needed.
     * <p>
     * If source and target locations are equal (same path) then no copying is
     * done.
     * 
     * @param sourceLocation
     * @param targetLocation
     * @exception IOException
     *                in case of copying errors.
     * @return false in case source and target locations are the same and true
     *         otherwise.
     */
    static boolean copyFiles(File sourceLocation, File targetLocation) throws IOException {
        // Equality is by path name as File.equals defines it, so "a/b" and "a/./b" count as
        // different locations.
        if (sourceLocation.equals(targetLocation)) {
            return false;
        }
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                // mkdir makes just this level; deeper levels are made as recursion reaches each
                // subdirectory after its parent exists.
                targetLocation.mkdir();
            }
            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                // Each child keeps its name under the target, so the source tree shape is
                // mirrored.
                copyFiles(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }
        } else if (sourceLocation.exists()) {
            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = null;
            try {
                out = new FileOutputStream(targetLocation);
                // Copy the bits from instream to outstream
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which stops the loop. Only len bytes of each
                // chunk are written, e.g. a 2500-byte file goes out as 1024, 1024 and 452.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        }
        return true;
    }

    public static void showDebugMessage(Context c, DialogInterface.OnClickListener okListener) {
        String alertMessage = "Sorry. It seems that you have encountered a bug. Please help us fix it by sending us an email using the below button. Thanks.";

        AlertDialog.Builder b = new AlertDialog.Builder(c).setTitle(android.R.string.dialog_alert_title).setIcon(
                android.R.drawable.ic_dialog_alert).setMessage(alertMessage);
        // The caller's listener handles the Send tap; the dialog itself composes no mail.
        b.setPositiveButton("Send", okListener);
        b.create().show();
    }

    /**
     * Same dialog as createDialog: alert title and icon with an OK button; a null listener leaves
     * OK to just dismiss it.
     */
    private static AlertDialog createErrorDialog(Context c, String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(c).setTitle(android.R.string.dialog_alert_title).setIcon(
                android.R.drawable.ic_dialog_alert).setMessage(message);
        b.setPositiveButton(android.R.string.ok, okListener);
        return b.create();
    }

    static AlertDialog createDialog(Context c, String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(c).setTitle(android.R.string.dialog_alert_title).setIcon(
                android.R.drawable.ic_dialog_alert).setMessage(message);
        b.setPositiveButton(android.R.string.ok, okListener);
        return b.create();
    }

    /**
     * Blocks instantiation from outside the class.
     */
    private Util() {
    }

    private static String getBugReportInfo(Context c) {
        int packageVersion = 0;
        try {
            packageVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Example: "com.ralreren.vpn 12; " followed by the build fingerprint. The version is 0 when
        // the package lookup fails.
        return String.format("%s %d; ", c.getPackageName(), packageVersion) + Build.FINGERPRINT;
    }

    public static void sendMail(Context c, String to, String subject, String message) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // With a null recipient no EXTRA_EMAIL is set, so the chosen app starts with no address.
        if (to != null) {
            String[] email = { to };
            i.putExtra(Intent.EXTRA_EMAIL, email);
        }
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, message);
        // The message/rfc822 type limits the chooser to apps that handle email.
        i.setType("message/rfc822");
        c.startActivity(Intent.createChooser(i, "Send email using:"));
    }

    public static void sendDebugMail(Context c, String string) {
        // The body starts with package name, version code and build fingerprint, then a blank line
        // and the caller's text.
        sendMail(c, "support@vpnapps.example", "bug report", getBugReportInfo(c) + "\n\n " + string);
    }

    public static String getPhoneId(Context c) {
        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId returns null where no device id is available, e.g. on devices without
        // telephony.
        return telephonyManager.getDeviceId();
    }

    public static String getClipboardText(Context c) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence res = cm.getText();
        // An empty clipboard reads as "" rather than null, so FiveVpn can save and later write
        // back the result without null checks.
        return (res == null) ? "" : res.toString();
    }

    public static void setClipboardText(Context c, String txt) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(txt);
    }

    public static String getVersionString(Context c) {
        String s = null;
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            s = p.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Stays null when the package lookup fails.
        return s;
    }

    public static void openMarketPage(Context c) {
        openMarketPage(c, c.getPackageName());
    }

    public static void openMarketPage(Context c, String packageName) {
        openURL(c, "market://details?id=" + packageName);
    }

    public static void openURL(Context c, String url) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Util.showErrorMessage(c, e.toString());
        }
    }

    public static String getFileContent(String filename) {
        String res;
        try {
            File f = new File(filename);
            FileInputStream fs = new FileInputStream(f);
            res = Util.getInputStreamContent(fs);
        } catch (IOException e) {
            Log.e(TAG, "Failure to open file: " + filename);
            // A missing or unreadable file yields an empty string, which getGateway iterates as a
            // table with no rows.
            res = "";
        }
        return res;
    }
    
    /**
     * Reads 512-byte chunks until read returns -1 and closes the stream in all cases, so the
     * caller hands over ownership of it.
     */
    public static String getInputStreamContent(InputStream fs) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        try {
            while (true) {
                int readBytes = fs.read(buffer);
                if (readBytes == -1) {
                    break;
                }
                content.write(buffer, 0, readBytes);
            }
        } finally {
            fs.close();
        }
        // Bytes are decoded with the platform default charset.
        return content.toString();
    }
    

    /*
     * Reads the default gateway of the given network interface from the
     * kernel routing table.
     */
    public static String getGateway(String ni) {
        try {
            // Each row of /proc/net/route is tab separated, starting with interface, destination
            // and gateway, with addresses as 8 hex digits in little-endian byte order; the first
            // row is a header.
            String routes = getFileContent("/proc/net/route");
            TextUtils.SimpleStringSplitter lines = new TextUtils.SimpleStringSplitter('\n');
            lines.setString(routes);
            for (String l : lines) {
                TextUtils.SimpleStringSplitter fields = new TextUtils.SimpleStringSplitter('\t');
                fields.setString(l);
                String intf = fields.next().trim();
                // Only rows of the requested interface are examined.
                if (ni.equals(intf)) {
                    String dest = fields.next().trim();
                    try {
                        // parseInt is decimal, so the default-route destination 00000000 parses to
                        // 0. A hex destination with letters, such as 0001A8C0, throws
                        // NumberFormatException and that row is skipped.
                        int iDest = Integer.parseInt(dest);
                        if (iDest == 0) {
                            String raw = fields.next().trim();
                            // Hex pairs are read back to front because the value is little endian:
                            // 0101A8C0 gives C0, A8, 01, 01, i.e. 192.168.1.1.
                            return String.format("%d.%d.%d.%d", Integer.parseInt(raw.substring(6, 8), 16), Integer
                                    .parseInt(raw.substring(4, 6), 16), Integer.parseInt(raw.substring(2, 4), 16),
                                    Integer.parseInt(raw.substring(0, 2), 16));
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (RuntimeException re) {
            // Runtime failures while splitting or reading rows end the search here and fall
            // through to the fallback host.
            Log.i(TAG, "Could not access network/dhcp info: " + re.getMessage());
        }

        /*
         * If we couldn't get gateway info from the system, then fall back to
         * a well-known host.
         */
        return "www.google.com";
    }

    /**
     * Checks whether the host is reachable, falling back to the system ping
     * command.
     */
    public boolean pingHost(String host, int ms) {
        try {
            // getAllByName throws UnknownHostException for a name that cannot be resolved, caught
            // below. Only the first address is probed.
            InetAddress address[] = InetAddress.getAllByName(host);
            if (address.length > 0) {
                // When isReachable reports false, which can also happen when ICMP is not permitted
                // to the app, the system ping binary is tried next.
                if (address[0].isReachable(ms)) {
                    return true;
                }
                Runtime runtime = Runtime.getRuntime();
                // Sends three echo requests. waitFor blocks the calling thread until ping exits,
                // so a call on the UI thread stalls it.
                Process proc = runtime.exec(String.format("ping -c 3 %s", host));
                proc.waitFor();
                int exit = proc.exitValue();
                // Exit status 0 alone is not taken as success. The output must also hold a reply
                // line starting with 64 bytes and carrying time=; 64 is the default 56-byte
                // payload plus the 8-byte ICMP header.
                if (exit == 0) {
                    String res = getInputStreamContent(proc.getInputStream());
                    TextUtils.SimpleStringSplitter lines = new TextUtils.SimpleStringSplitter('\n');
                    lines.setString(res);
                    for (String l : lines) {
                        if (l.startsWith("64 bytes") && l.contains("time=") ) {
                            return true;
                        }
                    }
                }
                // Reached when ping failed or no reply line matched; the process is destroyed
                // before false is returned.
                proc.destroy();
            } else {
                Log.d(TAG, String.format("Could not resolve %s", host));
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Resolution, I/O and interruption failures all end here as false after their stack trace
        // is printed.
        return false;
    }
}
