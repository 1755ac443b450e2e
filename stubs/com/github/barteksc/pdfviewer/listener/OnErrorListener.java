// Stand-in for the PDF viewer library's error listener (not served by any registry here).
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
