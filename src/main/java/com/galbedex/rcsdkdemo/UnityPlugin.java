/*
 * Connects an Android remote controller SDK to Unity. startListening initializes the SDK and, once
 * the controller connects, opens a data pipeline on UART0 whose received bytes are only logged.
 * The other public methods send pairing, mode and channel or signal requests through KeyManager
 * and report each result through printInfo, which writes to the error log. Channel readings are
 * also stored in joystickValues and pushed to the Unity object "Canvas" through
 * OnGetJoyStickValue. stopListening disconnects the controller and also the pipeline, if the
 * connect callback has stored one.
 */
package com.galbedex.rcsdkdemo;

import android.content.Context;
import android.util.Log;

import com.galbedex.rcsdk.KeyManager;
import com.galbedex.rcsdk.PipelineManager;
import com.galbedex.rcsdk.RCSDKManager;
import com.galbedex.rcsdk.SDKManagerCallBack;
import com.galbedex.rcsdk.comm.CommListener;
import com.galbedex.rcsdk.common.DeviceType;
import com.galbedex.rcsdk.common.Uart;
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith;
import com.galbedex.rcsdk.common.callback.KeyListener;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.common.pipeline.Pipeline;
import com.galbedex.rcsdk.common.remotecontroller.ControlMode;
import com.galbedex.rcsdk.key.AirLinkKey;
import com.galbedex.rcsdk.key.RemoteControllerKey;
import com.galbedex.rcsdkdemo.other.EnumInfoKey;
import com.galbedex.rcsdkdemo.other.ReceiveInfo;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class UnityPlugin {
    private static final String TAG = "UnityPlugin";
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static UnityPlugin instance;
    /**
     * Latest channel reading formatted by Arrays.toString, e.g. "[1, 2, 3]"; it stays null until a
     * channel read or update arrives.
     */
    private String joystickValues;

    // Synchronized method to ensure only one instance is created
    public static synchronized UnityPlugin getInstance() {
        if (instance == null) {
            instance = new UnityPlugin();
        }
        return instance;
    }

    public String GetJoystickValues() {
        // Logged at error level on every call, like every other message in this class.
        Log.e(TAG, "joystickValues: " + joystickValues);
        return joystickValues;
    }

    /**
     * 接收消息数据
     */
    private final ReceiveInfo mReceiveInfo = new ReceiveInfo();
    /**
     * Held in a field so that getSignalQuality can pass the same reference to cancelListen before
     * listening again.
     */
    private final KeyListener<Integer> keySignalQualityListener = (oldValue, value) -> printInfo(EnumInfoKey.Signal, "Signal strength: " + value);
    private Pipeline pipeline;

    public void startListening(Context context) {
        // The callbacks run later: the pipeline exists only after onRcConnected fires in response
        // to connectToRC below.
        RCSDKManager.INSTANCE.initSDK(context, new SDKManagerCallBack() {
            @Override
            public void onRcConnected() {
                // The comm listener is attached before connectPipeline so that the connect result
                // and incoming data reach it.
                Pipeline pipeline = PipelineManager.INSTANCE.createPipeline(Uart.UART0);
                pipeline.setOnCommListener(getCommListener(0, "Data Transmission"));
                PipelineManager.INSTANCE.connectPipeline(pipeline);
                // The local variable shadows the field, so the outer instance is named explicitly;
                // stopListening reads this field.
                UnityPlugin.this.pipeline = pipeline;
            }

            @Override
            public void onRcConnectFail(SkyException e) {
                log("RC connect failed: " + e);
            }

            @Override
            public void onRcDisconnect() {
                log("RC disconnected");
            }
        });

        RCSDKManager.INSTANCE.connectToRC();
    }

    public void stopListening() {
        RCSDKManager.INSTANCE.disconnectRC();
        // The field is still null if the controller never connected, and then only the controller
        // is disconnected.
        if (pipeline != null){
            PipelineManager.INSTANCE.disconnectPipeline(pipeline);
        }
    }

    /**
     * The tag prefixes every message; type decides what onReadData does, and only 0 logs the
     * received bytes.
     */
    private CommListener getCommListener(int type, String tag) {
        return new CommListener() {
            @Override
            public void onConnectSuccess() {
                log(tag + " connected successfully");
            }

            @Override
            public void onConnectFail(SkyException e) {
                log(tag + " connection failed: " + e);
            }

            @Override
            public void onDisconnect() {
                log(tag + " disconnected");
            }

            @Override
            public void onReadData(byte[] data) {
                if (type == 0) {
                    // new String uses the platform default charset, so bytes that are not text
                    // show up as replacement characters in the log.
                    log(tag + " received data of length " + data.length + ", data: " + new String(data));
                }
            }
        };
    }


    public void pairRC() {
        KeyManager.INSTANCE.action(RemoteControllerKey.INSTANCE.getKeyRequestPairing(),
                e -> printInfo(EnumInfoKey.Other, "Pairing: " + (e == null ? "Success" : e.getMessage())));
    }

    public void setControlMode(String modeName) {
        // valueOf needs the exact, case-sensitive constant name; an unknown name throws
        // IllegalArgumentException and null throws NullPointerException before any request is
        // sent.
        ControlMode mode = ControlMode.valueOf(modeName);
        KeyManager.INSTANCE.set(RemoteControllerKey.INSTANCE.getKeyControlMode(), mode,
                e -> printInfo(EnumInfoKey.SetControlMode, "Set control mode: " + (e == null ? "Success" : e.getMessage())));
    }

    public void getControlMode() {
        KeyManager.INSTANCE.get(RemoteControllerKey.INSTANCE.getKeyControlMode(),
                new CompletionCallbackWith<ControlMode>() {
                    @Override
                    public void onSuccess(ControlMode mode) {
                        // name() gives the same string form that setControlMode accepts.
                        printInfo(EnumInfoKey.GetControlMode, "Control mode: " + mode.name());
                    }

                    @Override
                    public void onFailure(SkyException e) {
                        printInfo(EnumInfoKey.GetControlMode, "Failed to get control mode: " + e);
                    }
                });
    }

    /**
     * Runs on every H16 channel update, so GetJoystickValues returns the most recent reading
     * pushed to Unity.
     */
    private final KeyListener<int[]> keyH16ChannelsListener = (oldValue, value) -> {
        printInfo(EnumInfoKey.H16Channels, Arrays.toString(value));
        joystickValues = Arrays.toString(value);
        UnityPlayer.UnitySendMessage("Canvas", "OnGetJoyStickValue", Arrays.toString(value));
    };

    public void getChannels() {
        // H16 controllers get a continuous listener, while other devices get a one-shot read that
        // has to be called again to refresh.
        if (RCSDKManager.INSTANCE.getDeviceType() == DeviceType.H16) {
            // Cancelling first means repeated calls re-register the same listener instead of
            // stacking duplicates.
            KeyManager.INSTANCE.cancelListen(keyH16ChannelsListener);
            KeyManager.INSTANCE.listen(RemoteControllerKey.INSTANCE.getKeyH16Channels(), keyH16ChannelsListener);
        } else {
            KeyManager.INSTANCE.get(RemoteControllerKey.INSTANCE.getKeyChannels(),
                    new CompletionCallbackWith<int[]>() {
                        @Override
                        public void onSuccess(int[] channels) {
                            printInfo(EnumInfoKey.Channels, "Channels: " + Arrays.toString(channels));
                            joystickValues = Arrays.toString(channels);
                            UnityPlayer.UnitySendMessage("Canvas", "OnGetJoyStickValue", Arrays.toString(channels));
                        }

                        @Override
                        public void onFailure(SkyException e) {
                            printInfo(EnumInfoKey.Channels, "Failed to get channels: " + e);
                        }
                    });
        }
    }

    public void getSignalQuality() {
        // Here the split is the other way round from getChannels: H12 reads once with its own key,
        // and all other devices listen continuously.
        if (RCSDKManager.INSTANCE.getDeviceType() == DeviceType.H12) {
            KeyManager.INSTANCE.get(AirLinkKey.INSTANCE.getKeyH12SignalQuality(),
                    new CompletionCallbackWith<Integer>() {
                        @Override
                        public void onSuccess(Integer quality) {
                            printInfo(EnumInfoKey.Signal, "Signal quality: " + quality);
                        }

                        @Override
                        public void onFailure(SkyException e) {
                            printInfo(EnumInfoKey.Signal, "Failed to get signal quality: " + e);
                        }
                    });
        } else {
            // Same cancel-then-listen order as in getChannels, for the same reason.
            KeyManager.INSTANCE.cancelListen(keySignalQualityListener);
            KeyManager.INSTANCE.listen(AirLinkKey.INSTANCE.getKeySignalQuality(), keySignalQualityListener);
        }
    }

    /**
     * 打印文字内容
     */
    private void printInfo(EnumInfoKey key, Object obj) {
        // A null payload is dropped silently; the key appears only in the logged text.
        if (obj == null) {
            return;
        }
        log("printInfo - key: " + key + ", obj: " + obj);
    }

    private void log(Object obj) {
        if (obj == null) {
            return;
        }
        // Every message goes to the error log under TAG, whatever its outcome.
        Log.e(TAG, obj.toString());
    }
}
