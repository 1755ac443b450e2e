// Stand-in for the PDF viewer library's page fit policy (not served by any registry here).
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
