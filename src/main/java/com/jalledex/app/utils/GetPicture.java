/*
 * Chooses a drawable resource id for a file-list icon from a file extension string. GetPictureExt
 * compares the extension against a fixed set of lowercase names using exact, case-sensitive
 * equals. As a result, "PDF" or ".pdf" fall through to the generic file icon. The word "folder" is
 * matched like an extension and gives the folder icon.
 */
package com.jalledex.app.utils;

import com.thruincandroid.application.R;

public class GetPicture {
    /**
     * ext must not be null. ext.equals is called on it first, so null throws NullPointerException
     * instead of reaching the generic icon.
     */
    public static int GetPictureExt(String ext){
        int icon;

        // Each name must equal the whole argument, so "docx" never matches the doc branch and
        // prefixes never match.
        String avi = "avi";
        String bin = "bin";
        String bmp = "bmp";
        String config = "config";
        String css = "css";
        String csv = "csv";
        String db = "db";
        String doc = "doc";
        String docx = "docx";
        String dwg = "dwg";
        String eml = "eml";
        String eps = "eps";
        String exe = "exe";
        String folder = "folder";
        String gif = "gif";
        String html = "html";
        String htm = "htm";
        String jpeg = "jpeg";
        String jpg = "jpg";
        String mov = "mov";
        String mp3 = "mp3";
        String mp4 = "mp4";
        String mpeg = "mpeg";
        String pdf = "pdf";
        String png = "png";
        String ppt = "ppt";
        String pptx = "pptx";
        String rar = "rar";
        String rtf = "rtf";
        String tiff = "tiff";
        String ttf = "ttf";
        String txt = "txt";
        String wav = "wav";
        String xls = "xls";
        String xlsm = "xlsm";
        String xlsx = "xlsx";
        String zip = "zip";

        // Example: GetPictureExt("png") fails the 24 earlier tests in this chain and returns
        // R.drawable.png.
        if (ext.equals(avi)){
            icon =  R.drawable.avi;
        }
        else if (ext.equals(bin)){
            icon = R.drawable.bin;
        }
        else if (ext.equals(bmp)){
            icon = R.drawable.bmp;
        }
        else if (ext.equals(config)){
            icon = R.drawable.config;
        }
        else if (ext.equals(css)){
            icon = R.drawable.css;
        }
        else if (ext.equals(csv)){
            icon = R.drawable.csv;
        }
        else if (ext.equals(db)){
            icon = R.drawable.db;
        }
        else if (ext.equals(doc)){
            icon = R.drawable.doc;
        }
        else if (ext.equals(docx)){
            icon = R.drawable.docx;
        }
        else if (ext.equals(dwg)){
            icon = R.drawable.dwg;
        }
        else if (ext.equals(eml)){
            icon = R.drawable.eml;
        }
        else if (ext.equals(eps)){
            icon = R.drawable.eps;
        }
        else if (ext.equals(exe)){
            icon = R.drawable.exe;
        }
        else if (ext.equals(folder)){
            icon = R.drawable.folder;
        }
        else if (ext.equals(gif)){
            icon = R.drawable.gif;
        }
        else if (ext.equals(html)){
            icon = R.drawable.html;
        }
        else if (ext.equals(htm)){
            // htm shares the html drawable. Every other listed extension has its own drawable of
            // the same name.
            icon = R.drawable.html;
        }
        else if (ext.equals(jpeg)){
            icon = R.drawable.jpeg;
        }
        else if (ext.equals(jpg)){
            icon = R.drawable.jpg;
        }
        else if (ext.equals(mov)){
            icon = R.drawable.mov;
        }
        else if (ext.equals(mp3)){
            icon = R.drawable.mp3;
        }
        else if (ext.equals(mp4)){
            icon = R.drawable.mp4;
        }
        else if (ext.equals(mpeg)){
            icon = R.drawable.mpeg;
        }
        else if (ext.equals(pdf)){
            icon = R.drawable.pdf;
        }
        else if (ext.equals(png)){
            icon = R.drawable.png;
        }
        else if (ext.equals(ppt)){
            icon = R.drawable.ppt;
        }
        else if (ext.equals(pptx)){
            icon = R.drawable.pptx;
        }
        else if (ext.equals(rar)){
            icon = R.drawable.rar;
        }
        else if (ext.equals(rtf)){
            icon = R.drawable.rtf;
        }
        else if (ext.equals(tiff)){
            icon = R.drawable.tiff;
        }
        else if (ext.equals(ttf)){
            icon = R.drawable.ttf;
        }
        else if (ext.equals(txt)){
            icon = R.drawable.txt;
        }
        else if (ext.equals(wav)){
            icon = R.drawable.wav;
        }
        else if (ext.equals(xls)){
            icon = R.drawable.xls;
        }
        else if (ext.equals(xlsm)){
            icon = R.drawable.xlsm;
        }
        else if (ext.equals(xlsx)){
            icon = R.drawable.xlsx;
        }
        else if (ext.equals(zip)){
            icon = R.drawable.zip;
        }
        else {
            // Any unlisted or differently cased extension gets the generic file drawable, so the
            // method never returns an unset value.
            icon = R.drawable.file;
        }

        return icon;
    }
}
