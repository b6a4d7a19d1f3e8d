package com.belvitec.innotechgamesdk.model;

/**
 * Whether a notice board is to be shown after login, and which.
 */
public class BoardModel {

    private boolean has_board;

    private BoardInfoModel board_data;

    public boolean isHas_board() {
        return has_board;
    }

    public BoardInfoModel getBoard_data() {
        return board_data;
    }
}
