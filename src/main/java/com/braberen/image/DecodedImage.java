package com.braberen.image;

/**
 * Imagen
 */
public class DecodedImage {
    public int[] intPixels;
    public byte[] bytePixels;

    public int width;   // anchura
    public int height;  // altura

    public int bitsPerPixel; // Numero de bits por pixel, que describe el numero maximo de colores soportado.

    public byte[] reds; // Paletas de colores.
    public byte[] greens;
    public byte[] blues;
    public byte[] alphas;

    public boolean hasAlpha = false;   // Indica si el formato puede soportar la transparencia.

    public int type;   // Tipo de imagen: 0 RGB directo, 1 indexada, 2 escala de grises. Indica si los datos se almacenan con un array de bytes (bytePixels) o de ints (intPixels)

    private int lastColor = -1;

    /**
     * crea una imagen en escala de grises con una paleta de grises
     *
     * @param width        anchura
     * @param height       altura
     * @param bitsPerPixel numero de bits por pixel
     * @param hasAlpha     canal de transparencia
     */
    public DecodedImage(final int width, final int height, final int bitsPerPixel, final boolean hasAlpha) {
        type = 2; // escala de grises.
        this.width = width;
        this.height = height;
        this.bitsPerPixel = bitsPerPixel;
        this.hasAlpha = hasAlpha;

        // A gray image with alpha stores ints with alpha in bits 16-23 and gray in bits 0-7; one
        // without alpha stores one byte per pixel.
        if (hasAlpha) {
            intPixels = new int[height * width];
        } else {
            bytePixels = new byte[height * width];
        }

        int numColors = 1 << this.bitsPerPixel;
        reds = new byte[numColors];
        greens = new byte[numColors];
        blues = new byte[numColors];
        for (int i = 0; i < numColors; i++) {
            // The division happens before the multiply. At 8 bits each step is 1, at 4 bits it is
            // 17 (index 15 gives 255), and at 1 bit it is 255. bitsPerPixel must be at least 1, or
            // numColors - 1 is zero.
            blues[i] = greens[i] = reds[i] = (byte) (255 / (numColors - 1) * i); // conversion de 0-n a 0-255.
        }
    }

    /**
     * Crea una imagen indexada con paleta de colores, con o sin transparencia.
     *
     * @param width         Anchura.
     * @param height        Altura.
     * @param bitsPerPixel  Numero de bits por pixel.
     * @param reds    Lista de componentes rojos de la paleta de colores.
     * @param greens  Lista de componentes verde de la paleta de colores.
     * @param blues   Lista de componentes azules de la paleta de colores.
     * @param alphas  Lista de componentes de transparencia para cada uno de los colores.
     */
    public DecodedImage(final int width, final int height, final int bitsPerPixel,
                        final byte[] reds, final byte[] greens, final byte[] blues, final byte[] alphas) {
        type = 1; // indexado.
        this.width = width;
        this.height = height;
        this.bitsPerPixel = bitsPerPixel;
        this.reds = reds;
        this.greens = greens;
        this.blues = blues;
        this.alphas = alphas;
        hasAlpha = (this.alphas != null);
        bytePixels = new byte[height * width];
    }

    /**
     * crea una imagen RGB directa
     *
     * @param width    anchura
     * @param height   altura
     * @param hasAlpha canal de transparencia
     */
    public DecodedImage(final int width, final int height, final boolean hasAlpha) {
        type = 0; // RGB directo.

        this.width = width;
        this.height = height;

        this.hasAlpha = hasAlpha;
        intPixels = new int[height * width];
    }

    /**
     * Keeps array[0..size) in ascending signed-int order with no duplicates and returns the new
     * size. The array must have room for one more entry, because an insert writes array[size].
     */
    private int insertSorted(final int[] array, int size, final int value) {

        if (size == 0) {
            array[0] = value;
            lastColor = value;
            return 1;
        }

        // mismo color que el ultimo insertado
        if (lastColor == value) {
            return size;
        }

        // paso 1 buscar el numero
        int m, min = 0, max = size - 1;

        while (min <= max) {
            m = (min + max) / 2;
            if (array[m] == value) {
                lastColor = value;
                return size;
            }

            if (value < array[m]) {
                max = m - 1;
            } else {
                min = m + 1;
            }
        }
        // paso 2 insertar
        lastColor = value;
        // When the search ends, min is max + 1, so min is the insertion point. Example: array {10,
        // 30} with value 20 ends with min 1 and max 0, so 20 goes into slot 1.
        int i = (max < min) ? min : max;
        for (int j = size; j > i; j--) {
            array[j] = array[j - 1];
        }
        array[i] = value;
        return size + 1;
    }

    /**
     * For type 0 this returns the image itself; otherwise it returns a new image. The top byte
     * holds alpha only when hasAlpha is set and is 0 otherwise.
     */
    public DecodedImage toRgb() {
        DecodedImage img;
        int i, k, value;

        if (type == 0) {
            return this; // ya es RGB
        }

        img = new DecodedImage(width, height, hasAlpha);

        if (type == 1) { // indexado
            i = bytePixels.length;
            while (i-- > 0) {
                k = bytePixels[i] & 0xFF;
                img.intPixels[i] = ((reds[k] & 0xFF) << 16) | ((greens[k] & 0xFF) << 8) | (blues[k] & 0xFF);
                if (hasAlpha) {
                    img.intPixels[i] |= ((alphas[k] & 0xFF) << 24);
                }
            }
        } else { // escala de gris
            if (hasAlpha) {
                i = intPixels.length;
                while (i-- > 0) {
                    value = intPixels[i];
                    // Example: 0x00800040 becomes 0x80404040, with alpha in bits 24-31 and the
                    // gray value copied into all three channels.
                    img.intPixels[i] = (value & 0xFF0000) << 8; // alpha almacenado en los bits 16-23
                    value = (value & 0xFF);
                    img.intPixels[i] |= value | (value << 8) | (value << 16);
                }
            } else {
                i = bytePixels.length;
                while (i-- > 0) {
                    k = bytePixels[i] & 0xFF;
                    img.intPixels[i] = k | (k << 8) | (k << 16);
                }
            }
        }

        return img;
    }

    private int indexOfColor(final int[] array, final int size, final int value) {
        int m, min = 0, max = size - 1;
        while (min <= max) {
            m = (min + max) / 2;
            if (array[m] == value) {
                return m;
            }

            if (value < array[m]) {
                max = m - 1;
            } else {
                min = m + 1;
            }
        }

        return -1;
    }

    /**
     * Truncates the palettes or pads them with zeros. When hasAlpha is set, alphas must be
     * non-null.
     */
    public void resizePalettes(final int size) {
        byte[] mR = new byte[size];
        byte[] mG = new byte[size];
        byte[] mB = new byte[size];
        byte[] mA = (hasAlpha) ? new byte[size] : null;

        int n = (size > reds.length) ? reds.length : size;

        System.arraycopy(reds, 0, mR, 0, n);
        System.arraycopy(greens, 0, mG, 0, n);
        System.arraycopy(blues, 0, mB, 0, n);
        if (hasAlpha) {
            System.arraycopy(alphas, 0, mA, 0, n);
        }

        reds = mR;
        greens = mG;
        blues = mB;
        alphas = mA;
    }

    /**
     * May return this image, or a new one that shares arrays with it.
     */
    public DecodedImage optimize() {
        DecodedImage img = this, imgIndexed;
        boolean isGrayscale, canDiscardAlpha;
        int ncolors, value;
        int MAX_COLORS = 256;

        switch (type) {
            case 0: // RGB directo
                canDiscardAlpha = this.hasAlpha;
                isGrayscale = true;
                ncolors = 0; // numero de colores detectados
                // There is one slot beyond MAX_COLORS so that insertSorted can store a 257th
                // color, and that extra color marks the image as having too many colors to index.
                int[] distinctColors = new int[MAX_COLORS + 1];

                int i = intPixels.length;
                while (i-- > 0) {
                    value = intPixels[i];

                    // contar colores distintos.
                    if (ncolors <= MAX_COLORS) {
                        ncolors = insertSorted(distinctColors, ncolors, value);
                        // With more than 256 colors and an alpha that cannot be dropped, the image
                        // is returned unchanged without scanning the rest.
                        if (ncolors > MAX_COLORS && canDiscardAlpha == false) {
                            return img;
                        }
                    }

                    // The pixel counts as gray when blue, green and red are equal; alpha is
                    // ignored here.
                    isGrayscale &= (((value & 0x00FF) == ((value & 0x0000FF00) >>> 8)) && ((value & 0x00FF) == ((value & 0x00FF0000) >>> 16)));
                    canDiscardAlpha &= ((value & 0xFF000000) == 0xFF000000);
                }

                if (ncolors > MAX_COLORS && !canDiscardAlpha && !isGrayscale) {
                    return img;// No reducir la imagen porque posee mas de 256 colores distintos
                }

                // Generar una nueva imagen
                boolean keepAlpha = (hasAlpha && !canDiscardAlpha);
                if (isGrayscale) {
                    img = new DecodedImage(width, height, 8, keepAlpha);
                    if (keepAlpha) {
                        i = intPixels.length;
                        while (i-- > 0) {
                            value = intPixels[i];
                            // Packs alpha into bits 16-23 and gray into bits 0-7, the layout toRgb
                            // reads back. Example: 0x80404040 becomes 0x00800040.
                            img.intPixels[i] = (value & 0xFF000000) >>> 8 | (value & 0xFF);
                        }
                    } else {
                        i = intPixels.length;
                        while (i-- > 0) {
                            // The byte cast keeps the low byte, which equals the gray value.
                            img.bytePixels[i] = (byte) intPixels[i];
                        }
                    }
                } else { //convertir imagenes de hasta 256 colores a indexadas.
                    if (ncolors > MAX_COLORS) {
                        img = new DecodedImage(width, height, false);
                        // The new image shares this image's intPixels array, and the alpha bytes
                        // in it stay 0xFF.
                        img.intPixels = intPixels;
                        return img;
                    }
                    // generar tabla de colores
                    byte[] reds = new byte[ncolors];
                    byte[] greens = new byte[ncolors];
                    byte[] blues = new byte[ncolors];
                    byte[] alphas = (keepAlpha ? new byte[ncolors] : null);

                    i = ncolors;
                    while (i-- > 0) {
                        // distinctColors is sorted, so palette entry i is distinctColors[i], the
                        // same index that indexOfColor returns below.
                        reds[i] = (byte) (distinctColors[i] >> 16);
                        greens[i] = (byte) (distinctColors[i] >> 8);
                        blues[i] = (byte) (distinctColors[i]);
                        if (keepAlpha) {
                            alphas[i] = (byte) (distinctColors[i] >> 24);
                        }
                    }

                    // One or two colors give 1 bit, up to 16 colors give 4 bits, and anything else
                    // gives 8 bits.
                    img = new DecodedImage(width, height, (ncolors <= 2) ? 1 : (ncolors <= 16) ? 4 : 8, reds, greens, blues, alphas);
                    i = intPixels.length;
                    while (i-- > 0) {
                        img.bytePixels[i] = (byte) indexOfColor(distinctColors, ncolors, intPixels[i]);
                    }
                }
                break;
            case 1: // ya es indexado, descartar alpha si todos los colores usados son opacos
                if (hasAlpha) {
                    // marcar colores usados
                    ncolors = 0;
                    int numColors = reds.length;
                    boolean[] usedColor = new boolean[numColors];
                    i = bytePixels.length;
                    // Every pixel value must be a valid palette index. The scan stops early once
                    // all entries have been seen.
                    while (i-- > 0 && ncolors < numColors) {
                        int color = bytePixels[i] & 0xFF;
                        if (!usedColor[color]) {
                            usedColor[color] = true;
                            ncolors++;
                        }
                    }
                    canDiscardAlpha = hasAlpha;
                    if (canDiscardAlpha) {// ver si alpha no aporta informacion
                        i = numColors;
                        while (i-- > 0 && canDiscardAlpha) {
                            // Only palette entries that pixels use are checked, so an unused
                            // translucent entry does not keep the alpha.
                            if ((alphas[i] & 0xFF) != 0xFF && usedColor[i]) {
                                canDiscardAlpha = false;
                            }
                        }
                    }

                    if (canDiscardAlpha) {
                        // The new image shares this image's palette arrays and pixel array.
                        img = new DecodedImage(width, height, bitsPerPixel, reds, greens, blues, null);
                        img.bytePixels = bytePixels;
                    }
                }
                break;

            case 2:  // escala de grises, descartar alpha si todos los pixeles son opacos
                if (hasAlpha) {
                    canDiscardAlpha = true;
                    i = intPixels.length;
                    while (i-- > 0 && canDiscardAlpha) {
                        canDiscardAlpha = ((intPixels[i] & 0xFF000000) != 0xFF000000) ? false : canDiscardAlpha;
                    }
                    if (canDiscardAlpha) {
                        img = new DecodedImage(width, height, bitsPerPixel, false);
                        i = intPixels.length;
                        while (i-- > 0) {
                            // The cast keeps bits 0-7, which hold the gray value.
                            img.bytePixels[i] = (byte) intPixels[i];
                        }
                    }
                }
                break;
        }

        return img;
    }
}
