// Stand-in for the native JPEG encoder behind android.graphics.YuvImage, which Robolectric lacks:
// a shadow that turns the NV21 frame into RGB and writes it with the JDK's ImageIO JPEG writer.
package dev.zenmerel.implapp.stubs

import android.graphics.Rect
import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Shadows YuvImage, encoding the rectangle's NV21 pixels with the JDK's JPEG writer.
 */
@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var realImage: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // Unlike Android, which throws on a rectangle outside the image and accepts YUY2, this
        // stub reads all frames as NV21 and always returns true.
        val data = realImage.yuvData
        val strides = realImage.strides
        val chromaStart = strides[0] * realImage.height
        val image = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (y in rectangle.top until rectangle.bottom) {
            for (x in rectangle.left until rectangle.right) {
                val luma = data[y * strides[0] + x].toInt() and 0xff
                val chroma = chromaStart + (y / 2) * strides[1] + (x and 1.inv())
                val v = (data[chroma].toInt() and 0xff) - 128
                val u = (data[chroma + 1].toInt() and 0xff) - 128
                val r = clamp(luma + 1.402 * v)
                val g = clamp(luma - 0.344 * u - 0.714 * v)
                val b = clamp(luma + 1.772 * u)
                image.setRGB(x - rectangle.left, y - rectangle.top, (r shl 16) or (g shl 8) or b)
            }
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality / 100f
        }
        ImageIO.createImageOutputStream(stream).use { output ->
            writer.output = output
            writer.write(null, IIOImage(image, null, null), param)
        }
        writer.dispose()
        return true
    }

    private fun clamp(value: Double): Int = value.toInt().coerceIn(0, 255)
}
