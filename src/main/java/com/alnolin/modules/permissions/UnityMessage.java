/*
 * Sends one string to a named method on the Unity game object called Permissions. The Builder
 * collects a method name and data, build() fixes them into a message whose fields cannot change,
 * and send() hands both to UnityPlayer.UnitySendMessage.
 */
package com.alnolin.modules.permissions;

import com.unity3d.player.UnityPlayer;

/**
 * One message to a method of the Unity game object that receives the permission results.
 */
public class UnityMessage
{
    public static final String GAME_OBJECT_NAME = "Permissions";

    private final String method;
    private final String data;

    private UnityMessage(String method, String data)
    {
        this.method = method;
        this.data = data;
    }

    public void send()
    {
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, method, data);
    }

    public static class Builder
    {
        private String method;
        private String data;

        public Builder setMethod(String method)
        {
            this.method = method;
            return this;
        }

        public Builder setData(String data)
        {
            this.data = data;
            return this;
        }

        /**
         * Neither value is checked here, so a method or data that was never set reaches
         * UnitySendMessage as null.
         */
        public UnityMessage build()
        {
            return new UnityMessage(method, data);
        }
    }
}
