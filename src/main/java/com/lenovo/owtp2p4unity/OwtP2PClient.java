/*
 * Wraps an OWT peer-to-peer client for a Unity host. init builds the WebRTC context, codec limits
 * and ICE configuration. connect, publish, unPublish, disconnect and remote-stream attachment
 * queue their client calls on one single-thread executor, so these run in the order they were
 * submitted. Client and stream callbacks are forwarded to a ClientEvents listener when one is set.
 * The VideoSink from setRemoteRenderer copies each remote frame into reusable planar arrays
 * exposed by getters, tells the Unity "Canvas" object the frame size, optionally saves one JPEG,
 * and while recording feeds an NV12 copy to an H.264 encoder whose output goes to an MP4 muxer.
 */
package com.lenovo.owtp2p4unity;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.YuvHelper;

import owt.base.ActionCallback;
import owt.base.ContextInitialization;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.VideoCodecParameters;
import owt.base.VideoEncodingParameters;
import owt.p2p.P2PClient;
import owt.p2p.P2PClientConfiguration;
import owt.p2p.Publication;
import owt.p2p.RemoteStream;

public class OwtP2PClient implements P2PClient.P2PClientObserver {

    private final String TAG = "OwtP2PClient";
    Publication mPublication;
    private LocalStream mLocalStream;
    /**
     * One worker thread, so network calls queued by different methods never overlap and keep their
     * submission order.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Default only; init overwrites fps, width and height, and both capturers are built from these
     * values.
     */
    private int mFps = 30;
    private int mWidth ;

    private int mHeight ;
    private VideoSink remoteRenderer;
    private boolean mUseExVirtualCam;
    /**
     * Gates UnitySendMessage in the frame sink, so frames are still copied and recorded while
     * Unity is inactive.
     */
    private boolean isUnityActive;

    ClientEvents events;
    private OwtVirtualVideoCapturer mExVirtualVideoCapturer;
    private P2PClient mP2PClient;
    private OwtVideoCapturer mVideoCapturer;
    /**
     * The five arrays below are reused across frames and reallocated only when the frame size
     * changes; the getters hand out these same arrays, so their contents change with every frame.
     */
    private byte[] mRemoteDataY;
    private byte[] mRemoteDataU;
    private byte[] mRemoteDataV;
    private byte[] mRemoteDataUV;//interleaved VU
    private byte[] mNv12RemoteDataYUV;//nv12
    /**
     * Direct buffers that YuvHelper writes tightly packed I420 and NV12 frames into, sized Y plus
     * two chroma planes.
     */
    private ByteBuffer  dstRemoteFrame ;
    private ByteBuffer  dstNv12RemoteFrame ;
    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    private static final String VIDEO_MIME_TYPE = "video/avc"; // H.264 video codec
    private static final int I_FRAME_INTERVAL = 5; // 5 seconds between I-frames
    /**
     * Track index and start flag are set only when the encoder first reports its output format in
     * encodeFrame; StopRecoder reads the flag to decide whether the muxer needs stopping.
     */
    private int trackIndex;
    private boolean isMuxerStarted;
    /**
     * One-shot request flag set by ScreenShot and cleared by the frame sink after it writes one
     * JPEG.
     */
    private boolean screenShotRequested;
    private final Object mRemoteFrameLock = new Object();
    /**
     * Remembered by publish so that unPublish can stop the same peer.
     */
    private String mRemoteId;

    /**
     * Null until the first remote frame arrives; holds width*height tightly packed luma bytes.
     */
    public byte[] getRemoteFrameY(){
        return mRemoteDataY;
    }
    public byte[] getRemoteFrameU(){
        return mRemoteDataU;
    }
    public byte[] getRemoteFrameV(){
        return mRemoteDataV;
    }
    /**
     * Chroma interleaved V first then U, the NV21 order that SaveJpeg passes to YuvImage.
     */
    public byte[] getRemoteFrameUV(){
        return mRemoteDataUV;
    }

    public OwtP2PClient() {
    }

    private boolean isRecording = false;
    List<PeerConnection.IceServer> mIceServers = new LinkedList<>();

    /**
     * init passes the servers collected here into its RTC configuration, so servers are added
     * before init.
     */
    public void addIceServer(String url, String username, String password) {
        PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(url)
                .setUsername(username)
                .setPassword(password)
                .createIceServer();
        mIceServers.add(iceServer);
    }

    /**
     * Must run before the other methods that use mP2PClient or the capturers, since both are
     * created only here.
     */
    public void init(Context context,String videoCodec, int maxBitrateKbps, int width, int height, int fps){
        Log.d(TAG,"init videoCodec:" + videoCodec
                + " maxBitrateKbps:" + maxBitrateKbps
                + " width:" + width
                + " height:" + height
                + " fps:" + fps);
        this.mWidth = width;
        this.mHeight = height;
        this.mFps = fps;

        // One EGL context is given as both the encoder and the decoder context for hardware
        // acceleration.
        EglBase rootEglBase = EglBase.create();
        ContextInitialization.create()
                .setApplicationContext(context)
                .setVideoHardwareAccelerationOptions(
                        rootEglBase.getEglBaseContext(),
                        rootEglBase.getEglBaseContext())
                .initialize();

        // The codec name is resolved by MediaCodecs.VideoCodec.get; maxBitrateKbps caps the
        // sender's video bitrate.
        VideoEncodingParameters videoEncodingParameters =
                new VideoEncodingParameters(new VideoCodecParameters(MediaCodecs.VideoCodec.get(videoCodec)),maxBitrateKbps);
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(mIceServers);
        P2PClientConfiguration p2PClientConfiguration =
                P2PClientConfiguration.builder()
                        .addVideoParameters(videoEncodingParameters)
                        .setRTCConfiguration(rtcConfiguration)
                        .build();
        mP2PClient = new P2PClient(p2PClientConfiguration, new SocketSignalingChannel());
        // Registering this object routes server disconnect, new remote streams and data messages
        // to the overrides below.
        mP2PClient.addObserver(this);
        // Built once with the init size and fps; getExVirtualCapturer exposes it and publish
        // reuses it whenever useExVirtualCam is true.
        mExVirtualVideoCapturer = new OwtVirtualVideoCapturer(mWidth,mHeight,mFps);
    }

    public void setUnityActive(boolean isActive) {
        isUnityActive = isActive;
    }

    /**
     * A null callback is accepted; every forwarding site checks events before calling it.
     */
    public void setEventsCallback(ClientEvents callback)
    {
        Log.d(TAG,"setEventsCallback");
        if(callback==null)
        {
            Log.d(TAG,"setEventsCallback, clientEvents is null");
        }
        events = callback;
    }

    public void addAllowedRemotePeer(String targetId){
        mP2PClient.addAllowedRemotePeer(targetId);
    }

    /**
     * Must be called before a remote stream arrives, because onStreamAdded attaches the sink only
     * when it is non-null at that moment.
     */
    public void setRemoteRenderer() {
        remoteRenderer = new VideoSink() {
            @Override
            public void onFrame(VideoFrame videoFrame) {

                Log.d(TAG,"remoteRenderer onFrame");
                // Retained so the frame stays valid while its planes are read; balanced by the
                // release after the copies.
                videoFrame.retain();
                long timeStamp = videoFrame.getTimestampNs();
                Log.d(TAG,"timeStamp: "+timeStamp);
                int width = videoFrame.getBuffer().getWidth();
                int height = videoFrame.getBuffer().getHeight();

                // toI420 gives planar access whatever the source buffer type; this buffer is
                // released separately once copying is done.
                VideoFrame.I420Buffer videoFrameBuffer = videoFrame.getBuffer().toI420();

                ByteBuffer remoteDataY = videoFrameBuffer.getDataY();
                ByteBuffer remoteDataU = videoFrameBuffer.getDataU();
                ByteBuffer remoteDataV = videoFrameBuffer.getDataV();

                int strideY = videoFrameBuffer.getStrideY();
                int strideU = videoFrameBuffer.getStrideU();
                int strideV = videoFrameBuffer.getStrideV();

                // Chroma sizes round up for odd sizes, e.g. width 641 gives cWidth 321.
                int cWidth = (width+1) / 2;
                int cHeight = (height+1) / 2;

                // Reallocates only when the luma size changes; for 640x480 this makes Y 307200
                // bytes, U and V 76800 each, UV 153600 and NV12 460800.
                if(mRemoteDataY == null || mRemoteDataY.length != width * height)
                {
                    mRemoteDataY = new byte[width * height];
                    mRemoteDataU = new byte[cWidth * cHeight];
                    mRemoteDataV = new byte[cWidth * cHeight];
                    mRemoteDataUV = new byte[ (cWidth * cHeight) * 2];
                    mNv12RemoteDataYUV = new byte[width * height + cWidth * cHeight * 2];

                    Log.d(TAG,"mRemoteDataY.length:" + mRemoteDataY.length
                            + " width:" + width
                            + " height:" + height
                            + " remoteDataY.capacity:" + remoteDataY.capacity()
                            + " strideY:" + strideY
                            + " strideU:" + strideU
                            + " strideV:" + strideV );
                    Log.d(TAG,"mRemoteDataU.length:" + mRemoteDataU.length);
                    Log.d(TAG,"mRemoteDataV.length:" + mRemoteDataV.length);
                    Log.d(TAG,"mRemoteDataUV.length:" + mRemoteDataUV.length);
                    dstRemoteFrame = ByteBuffer.allocateDirect(width * height + cWidth * cHeight * 2);
                    dstNv12RemoteFrame = ByteBuffer.allocateDirect(width * height + cWidth * cHeight * 2);
                }


                // I420Copy strips the stride padding, leaving Y, U and V packed back to back in
                // dstRemoteFrame.
                YuvHelper.I420Copy(remoteDataY,strideY,remoteDataU,strideU,
                        remoteDataV,strideV,dstRemoteFrame,width,height);

                // Same source planes converted again, to NV12 (Y then interleaved U,V), which is
                // the layout handed to the encoder.
                YuvHelper.I420ToNV12(remoteDataY,strideY,remoteDataU,strideU,
                        remoteDataV,strideV, dstNv12RemoteFrame,width,height);


                // Reset before each bulk get because get advances the buffer position.
                dstNv12RemoteFrame.position(0);
                dstNv12RemoteFrame.get(mNv12RemoteDataYUV,0,width * height + cWidth * cHeight * 2);

                // Plane offsets in the packed I420 buffer: Y at 0, U at width*height, V after U;
                // for 640x480 U starts at 307200 and V at 384000.
                dstRemoteFrame.position(0);
                dstRemoteFrame.get(mRemoteDataY,0,width * height);

                dstRemoteFrame.position(width * height);
                dstRemoteFrame.get(mRemoteDataU,0,cWidth * cHeight);

                dstRemoteFrame.position(width * height + cWidth * cHeight);
                dstRemoteFrame.get(mRemoteDataV,0,cWidth * cHeight);

                // Resets position and limit so the next frame's reads start from zero again.
                dstRemoteFrame.clear();

                int uVIndexCount = cWidth * cHeight;
                // Builds NV21 chroma: V goes to even indexes and U to odd, e.g. index 0 fills
                // UV[0]=V[0] and UV[1]=U[0].
                for (int index = 0; index < uVIndexCount; index++)
                {
                    mRemoteDataUV[index*2] = mRemoteDataV[index];
                    mRemoteDataUV[index*2 + 1] = mRemoteDataU[index];
                }

                Log.d(TAG,"mRemoteDataY:" + mRemoteDataY);
                Log.d(TAG,"mRemoteDataU:" + mRemoteDataU);
                Log.d(TAG,"mRemoteDataV:" + mRemoteDataV);
                Log.d(TAG,"mRemoteDataUV:" + mRemoteDataUV);

                // Safe to release here because every read from the plane buffers has already been
                // copied into the arrays.
                videoFrameBuffer.release();
                videoFrame.release();

                // The JPEG is named by the frame timestamp in nanoseconds; SaveJpeg takes height
                // before width, matching this argument order.
                if(screenShotRequested)
                {
                    Log.d(TAG,"88888888888888888888888888888888888");
                    SaveJpeg(timeStamp+".jpeg",mRemoteDataY,mRemoteDataUV,height,width);
                    screenShotRequested = false;
                }

                // Returns at once unless StartRecoder succeeded, so frames cost nothing extra
                // while not recording.
                encodeFrame(mNv12RemoteDataYUV,timeStamp);

                // Unity receives only the frame size; it reads the pixels through the getter
                // methods.
                JSONObject message = new JSONObject();
                try {
                    message.put("width", width);
                    message.put("height", height);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isUnityActive) {
                    UnityPlayer.UnitySendMessage("Canvas","OnGetRemoteFrame", message.toString());
                }

                Log.d(TAG,"OnGetRemoteFrame width:" + width
                        + " height:" + height);
            }
        };
    }

    /**
     * The encoder is started here but the muxer is not; the muxer starts in encodeFrame once the
     * encoder reports its output format. Width and height should match the remote frames, since
     * each call feeds a whole NV12 frame. On an IOException isRecording stays false, so
     * encodeFrame keeps returning early.
     */
    public void StartRecoder(int bitRate, int width, int height, int frameRate)
    {
        try
        {
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!directory.exists())
            {
                directory.mkdirs();
            }
            File videoFile = new File(directory, "testVideo.mp4");
            String videoFilePath = videoFile.getAbsolutePath();
            Log.d("StartRecoder", "Video saved to: " + videoFilePath);

            mediaCodec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
            // KEY_BIT_RATE is in bits per second, unlike the kbps limit given to init.
            format.setInteger( MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger( MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger( MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // I-frame interval is in seconds, so a keyframe is requested every five seconds.
            format.setInteger( MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaMuxer = new MediaMuxer(videoFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mediaCodec.start();
            // Set last, so encodeFrame only starts feeding once the codec is configured and
            // started.
            isRecording = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Stops the encoder before the muxer. A muxer that never got the output format was not started,
     * so it is only released. Any exception is logged and the state is left as it was.
     */
    public void StopRecoder()
    {
        if (!isRecording)
        {
            return;
        }
        try
        {
            mediaCodec.stop();
            mediaCodec.release();
            // Nulling both objects also makes encodeFrame's null check return early if a frame
            // races the stop.
            mediaCodec = null;
            if (isMuxerStarted)
            {
                mediaMuxer.stop();
            }
            mediaMuxer.release();
            mediaMuxer = null;
            isMuxerStarted = false;
            isRecording = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each call queues at most one input frame and drains at most one output buffer, waiting up to
     * 10 ms for each, so output can lag input by a few frames.
     */
    private void encodeFrame(byte[] yuvData,long timeStamp) {

        if (!isRecording) return;
        if (mediaCodec == null || mediaMuxer == null) return;
        try {
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {
                Log.d("encodeFrame ","inputBufferIndex: "+inputBufferIndex);
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();
                inputBuffer.put(yuvData);
                // WebRTC timestamps are nanoseconds and MediaCodec wants microseconds:
                // 1,500,000,000 ns becomes 1,500,000 us.
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, yuvData.length, timeStamp / 1000, 0);
            }


            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
            if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                // Codec config data (the SPS/PPS headers) is not written as a sample; the muxer
                // receives it through the output format given to addTrack.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    // Position and limit narrow the buffer to the valid encoded bytes before they
                    // are written.
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    mediaMuxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                }
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                trackIndex = mediaMuxer.addTrack(newFormat);
                mediaMuxer.start();
                isMuxerStarted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Takes effect on the next remote frame, which clears the flag after saving.
     */
    public void ScreenShot()
    {
        screenShotRequested = true;
    }

    /**
     * Writes a quality-100 JPEG into the public Downloads folder, creating it if missing; IO
     * errors are logged and the stream is closed in finally.
     */
    private void SaveJpeg(String name, byte[] dataY, byte[] dataUV,int height,int width)
    {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!directory.exists())
        {
            directory.mkdirs();
        }

        // 创建文件对象
        File file = new File(directory, name);

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file);
            // The Y and NV21 chroma arrays are joined into one buffer because YuvImage needs the
            // whole frame in one array.
            byte[] data = combineYuvData(dataY,dataUV,width,height);
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21,width,height,null);
            yuvImage.compressToJpeg(new Rect(0, 0, width, height),100, fileOutputStream);
            Log.d("SaveJpeg", "Image saved to: " + file.getAbsolutePath());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {

            try
            {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private static byte[] combineYuvData(byte[] yData, byte[] uvData, int width, int height) {
        // Calculate the size of the combined byte array
        int totalSize = width * height + ((width + 1) / 2) * 2 * ((height + 1) / 2);

        // Create a new byte array for the combined data
        byte[] combinedData = new byte[totalSize];

        // Copy the Y data into the beginning of the combined data
        System.arraycopy(yData, 0, combinedData, 0, width * height);

        // Copy the UV data into the combined data after the Y data
        System.arraycopy(uvData, 0, combinedData, width * height, totalSize - width * height);

        return combinedData;
    }

    /**
     * Connect the p2p client
     */
    public void connect(String serverUrl,String myId) {
        // Runs off the caller's thread; success or failure arrives later through events, not as a
        // return value.
        Log.d(TAG,"connect serverUrl:"+serverUrl +" myId:" + myId);

        mExecutor.execute(()-> {


            // The server URL and id travel to the client as one JSON string with host and token
            // keys.
            JSONObject message = new JSONObject();
            try {
                message.put("host", serverUrl);
                message.put("token", myId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mP2PClient.connect(message.toString(), new ActionCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d(TAG,"onConnectSuccess:"+result);
                    if(events!=null)
                    {
                        events.onConnectSuccess(result);
                    }
                }

                @Override
                public void onFailure(OwtError error) {
                    Log.d(TAG,"onConnectFailed:"+error.errorMessage);
                    if(events!=null)
                    {
                        events.onConnectFailed(error.errorMessage);
                    }
                }
            });

        });
    }

    /**
     * Disconnect the p2p client
     */
    public void disconnect() {
        Log.d(TAG,"disconnect");
        // Queued after any earlier connect or publish, so it cannot overtake them.
        mExecutor.execute(() -> {
            mP2PClient.disconnect();
        });
    }

    public OwtVirtualVideoCapturer getExVirtualCapturer() {
        // Returns null before init.
        return mExVirtualVideoCapturer;
    }

    /**
     * Publish the local stream to the peer.
     * @param remoteId
     * @param isVideoPublished
     * @param useExVirtualCam
     */
    public void publish(String remoteId, boolean isVideoPublished, boolean useExVirtualCam) {
        Log.d(TAG,"publish remoteId:"+remoteId
                +" isVideoPublished:" + isVideoPublished
                + " useExVirtualCam:" + useExVirtualCam);
        // Stored immediately rather than in the task, so an unPublish called before the task runs
        // still knows the peer.
        mRemoteId = remoteId;

        mExecutor.execute(() -> {
            // The peer is allowed before publishing to it.
            mP2PClient.addAllowedRemotePeer(remoteId);

            if(isVideoPublished)
            {
                if(useExVirtualCam)
                {
                    mLocalStream = new LocalStream(mExVirtualVideoCapturer,
                            new MediaConstraints.AudioTrackConstraints());
                }
                else
                {
                    // Arguments request capture to texture and a rear-facing camera; the camera
                    // capturer is recreated on each publish and released by unPublish.
                    mVideoCapturer = OwtVideoCapturer.create(mWidth,mHeight, mFps,true,false);//TODO front or back
                    mLocalStream = new LocalStream(mVideoCapturer, new MediaConstraints.AudioTrackConstraints());
                }
            }
            else
            {
                // Audio-only stream when video is not published.
                mLocalStream = new LocalStream(new  MediaConstraints.AudioTrackConstraints());
            }
            mP2PClient.publish(remoteId, mLocalStream, new ActionCallback<Publication>() {
                @Override
                public void onSuccess(Publication result) {
                    // Kept so that unPublish can stop this publication.
                    mPublication = result;
                    if(events!=null)
                    {
                        events.onPublishSuccess();
                    }
                }

                @Override
                public void onFailure(OwtError error) {
                    if(events!=null)
                    {
                        events.onPublishFailed(error.errorMessage);
                    }
                }
            });
        });
    }

    /**
     * UnPublish the stream.
     */
    public void unPublish() {
        // Publication, camera and local stream are released on the caller's thread, then only the
        // peer stop is queued; the virtual capturer is left alive so later publishes can reuse it.
        Log.d(TAG,"unPublish");


        if (mPublication != null) {
            mPublication.stop();
            mPublication = null;
        }
        if (mVideoCapturer != null) {
            mVideoCapturer.stopCapture();
            mVideoCapturer.dispose();
            mVideoCapturer = null;
        }
        if (mLocalStream != null) {
            mLocalStream.dispose();
            mLocalStream = null;
        }

        mExecutor.execute(() -> {
            mP2PClient.stop(mRemoteId);
        });
    }

    @Override
    public void onServerDisconnected() {
        Log.d(TAG,"onServerDisconnected");
        if(events!=null)
        {
            events.onServerDisconnected();
        }
    }

    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
        Log.d(TAG,"onStreamAdded");
        // On stream end the sink is detached so no more frames reach it from this stream.
        remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
            @Override
            public void onEnded() {
                Log.d(TAG,"onEnded");
                if (remoteRenderer != null) {

                    remoteStream.detach(remoteRenderer);
                }
            }
            @Override
            public void onUpdated() {}
        });
        // Attachment is queued behind earlier executor work; remoteRenderer is checked when the
        // task runs, not when the stream arrives.
        mExecutor.execute(()-> {
            Log.d(TAG,"mExecutor.execute");
            if (remoteRenderer != null) {
                Log.d(TAG,"remoteRenderer not null");
                remoteStream.attach(remoteRenderer);
            }
        });
    }


    @Override
    public void onDataReceived(String peerId, String message) {
        Log.d(TAG,"onDataReceived peerId:"+peerId +" message:" + message);
    }

    /**
     * Event listener of P2PClient.
     */
    public interface ClientEvents {
        void onConnectSuccess(String valueString);
        void onConnectFailed(String errorMessage);
        void onPublishSuccess();
        void onPublishFailed(String errorMessage);
        void onServerDisconnected();

    }
}
