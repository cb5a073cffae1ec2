/*
 * Declares a page-layout contract: getters and setters for margins, X and Y scale, zoom and zoom
 * percent, copies, pages wide and tall, landscape, printing and fit-to-page, plus computePageCount
 * and layoutOn, which take a Canvas.
 */
package com.f1j.paint;

public interface PageLayout {
    void setPageCount(int i);

    double getScaleX();

    int getCopies();

    double getScaleY();

    int getZoom();

    int computePageCount(Canvas canvas);

    int getPagesWide();

    double getMarginTop();

    double getMarginLeft();

    double getMarginRight();

    int getPagesTall();

    double getMarginBottom();

    boolean isLandscape();

    void setPrinting(boolean z);

    void layoutOn(Canvas canvas, int i);

    void setScale(double d);

    void setPagesWide(int i);

    void setMarginRight(double d);

    void setFitToPage(boolean z);

    void setZoom(int i);

    void setZoomPercent(int i);

    void setMarginLeft(double d);

    void setScaleX(double d);

    void setScaleY(double d);

    void setPagesTall(int i);

    void setMarginBottom(double d);
}
