package com.rd.kx.modal;

import android.graphics.RectF;

import java.nio.ByteBuffer;

/**
 * Plain holder with public fields set directly by callers. rcClip, rcShow and the buffer stay null
 * until assigned; nTransparency is expected in 0..100.
 */
public class VideoFrameResourceData {

    /** @Fields 水印、特技、字幕、滤镜、贴纸、或其它资源的唯一Id */

    public  int nResourceId; //水印、特技、字幕、滤镜、贴纸、或其它资源的唯一ID；

    public RectF rcClip;  //剪切区域，表示相对整个原始资源图片，需要进行素材图片剪切，可以是某一部份区域；
    /** @Fields 资源图片相对于目标图层的展示宽度和高度(即需要实际渲染到屏幕上的宽度和高度) */
    public RectF rcShow; //需求显示区域，表示资源图片被裁剪后，需要实时显示到目标图层上的区域和大小；
    /** @Fields 资源图片的宽度 */
    public int nWidth;  //显示的图片帧相对原图Bitmap的裁减后的宽；
    /** @Fields 资源图片的高度 */
    public int nHeight;  //显示的图片帧相对原图Bitmap的裁减后的高；
    /** @Fields 用于记录每行数据所占的字节数 */
    public int nPitch;
    /** @Fields 透明度[0-100] */
    public int  nTransparency; //透明值：0-100，0表示全透明，值越大越不透明；
    public int nPixelsFormat;  //像素格式
    public boolean bAlpha;
    public ByteBuffer bbVideoFrameResource;  //真实的图片数据；


}
