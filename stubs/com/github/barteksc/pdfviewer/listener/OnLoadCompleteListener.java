// Stand-in for the PDF viewer library's load listener (not served by any registry here).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
