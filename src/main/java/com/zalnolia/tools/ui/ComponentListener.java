package com.zalnolia.tools.ui;

/**
 * 组件事件
 * 
 *
 */
public interface ComponentListener {
    /** 组件触发事件时回调 */
    public boolean componentAction(final Component component);
}
