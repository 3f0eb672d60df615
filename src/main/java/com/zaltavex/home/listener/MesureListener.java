package com.zaltavex.home.listener;

/**
 * Result of a level measure (the FLVL value of a "STATUS" socket message) during calibration.
 */
public interface MesureListener {

    void onMesure(int mesure);

    void onError(String error);
}
