/*
 * Holds one image loaded by resource path. On an IOException loadImage returns -1 and leaves image
 * as it was, so a failed load in the constructor leaves it null.
 */
package renbelor;

import java.io.IOException;

import javax.microedition.lcdui.Image;

class ImageSprite {
    public Image image = null;

    public ImageSprite(String imageName) {
        loadImage(imageName);
    }

    public int loadImage(String filename) {
        try {
            image = Image.createImage(filename);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public void release() {
        image = null;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
