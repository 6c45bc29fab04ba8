package com.bellarex.customgamepad.model;

import java.util.List;

/**
 * A saved layout: the size of the surface it was designed on and its components. A profile that
 * is not stored (no name, or an unknown one) asks for the default layout instead.
 */
public class GamepadProfileModel {

    private final int viewWidth;
    private final int viewHeight;
    private final List<GamepadComponentProfileModel> gamepadComponentProfileModelList;
    private boolean loadDefaultLayout = false;

    public GamepadProfileModel(int viewWidth, int viewHeight, List<GamepadComponentProfileModel> gamepadComponentProfileModelList) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.gamepadComponentProfileModelList = gamepadComponentProfileModelList;
    }

    public static GamepadProfileModel defaultLayout() {
        GamepadProfileModel model = new GamepadProfileModel(0, 0, null);
        model.loadDefaultLayout = true;
        return model;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public List<GamepadComponentProfileModel> getGamepadComponentProfileModelList() {
        return gamepadComponentProfileModelList;
    }

    public boolean loadDefaultLayout() {
        return loadDefaultLayout;
    }
}
