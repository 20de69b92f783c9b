/*
 * Declares one callback that receives a color as an int.
 */
package com.selmero.fota.utils;

/**
 * 修改整个应用的颜色
 */
public interface IColor {

    void setColor(int color);

}
