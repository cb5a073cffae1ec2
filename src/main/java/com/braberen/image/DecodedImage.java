package com.braberen.image;

/**
 * Imagen
 */
public class DecodedImage {
    public int[] pixels;
    public byte[] indices;

    public int width;   // anchura
    public int height;  // altura

    public int bitsPerPixel; // Numero de bits por pixel, que describe el numero maximo de colores soportado.

    public byte[] redPalette; // Paletas de colores.
    public byte[] greenPalette;
    public byte[] bluePalette;
    public byte[] alphaPalette;

    public boolean hasAlpha = false;   // Indica si el formato puede soportar la transparencia.

    public int type;   // Tipo de imagen: 0 RGB directo, 1 indexada, 2 escala de grises. Indica si los datos se almacenan con un array de bytes (indices) o de ints (pixels)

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

        if (hasAlpha) {
            pixels = new int[height * width];
        } else {
            indices = new byte[height * width];
        }

        int numColors = 1 << this.bitsPerPixel;
        redPalette = new byte[numColors];
        greenPalette = new byte[numColors];
        bluePalette = new byte[numColors];
        for (int i = 0; i < numColors; i++) {
            bluePalette[i] = greenPalette[i] = redPalette[i] = (byte) (255 / (numColors - 1) * i); // conversion de 0-n a 0-255.
        }
    }

    /**
     * Crea una imagen indexada con paleta de colores, con o sin transparencia.
     *
     * @param width         Anchura.
     * @param height        Altura.
     * @param bitsPerPixel  Numero de bits por pixel.
     * @param redPalette    Lista de componentes rojos de la paleta de colores.
     * @param greenPalette  Lista de componentes verde de la paleta de colores.
     * @param bluePalette   Lista de componentes azules de la paleta de colores.
     * @param alphaPalette  Lista de componentes de transparencia para cada uno de los colores.
     */
    public DecodedImage(final int width, final int height, final int bitsPerPixel,
                        final byte[] redPalette, final byte[] greenPalette, final byte[] bluePalette, final byte[] alphaPalette) {
        type = 1; // indexado.
        this.width = width;
        this.height = height;
        this.bitsPerPixel = bitsPerPixel;
        this.redPalette = redPalette;
        this.greenPalette = greenPalette;
        this.bluePalette = bluePalette;
        this.alphaPalette = alphaPalette;
        hasAlpha = (this.alphaPalette != null);
        indices = new byte[height * width];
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
        pixels = new int[height * width];
    }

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
        int i = (max < min) ? min : max;
        for (int j = size; j > i; j--) {
            array[j] = array[j - 1];
        }
        array[i] = value;
        return size + 1;
    }

    public DecodedImage toRgb() {
        DecodedImage img;
        int i, k, value;

        if (type == 0) {
            return this; // ya es RGB
        }

        img = new DecodedImage(width, height, hasAlpha);

        if (type == 1) { // indexado
            i = indices.length;
            while (i-- > 0) {
                k = indices[i] & 0xFF;
                img.pixels[i] = ((bluePalette[k] & 0xFF) << 16) | ((greenPalette[k] & 0xFF) << 8) | (redPalette[k] & 0xFF);
                if (hasAlpha) {
                    img.pixels[i] |= ((alphaPalette[k] & 0xFF) << 24);
                }
            }
        } else { // escala de gris
            if (hasAlpha) {
                i = pixels.length;
                while (i-- > 0) {
                    value = pixels[i];
                    img.pixels[i] = (value & 0xFF0000) << 8; // alpha almacenado en los bits 16-23
                    value = (value & 0xFF);
                    img.pixels[i] |= value | (value << 8) | (value << 16);
                }
            } else {
                i = indices.length;
                while (i-- > 0) {
                    k = indices[i] & 0xFF;
                    img.pixels[i] = k | (k << 8) | (k << 16);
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

    public void resizePalettes(final int size) {
        byte[] mR = new byte[size];
        byte[] mG = new byte[size];
        byte[] mB = new byte[size];
        byte[] mA = (hasAlpha) ? new byte[size] : null;

        int n = (size > redPalette.length) ? redPalette.length : size;

        System.arraycopy(redPalette, 0, mR, 0, n);
        System.arraycopy(greenPalette, 0, mG, 0, n);
        System.arraycopy(bluePalette, 0, mB, 0, n);
        if (hasAlpha) {
            System.arraycopy(alphaPalette, 0, mA, 0, n);
        }

        redPalette = mR;
        greenPalette = mG;
        bluePalette = mB;
        alphaPalette = mA;
    }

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
                int[] distinctColors = new int[MAX_COLORS + 1];

                int i = pixels.length;
                while (i-- > 0) {
                    value = pixels[i];

                    // contar colores distintos.
                    if (ncolors <= MAX_COLORS) {
                        ncolors = insertSorted(distinctColors, ncolors, value);
                        if (ncolors > MAX_COLORS && canDiscardAlpha == false) {
                            return img;
                        }
                    }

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
                        i = pixels.length;
                        while (i-- > 0) {
                            value = pixels[i];
                            img.pixels[i] = (value & 0xFF000000) >>> 8 | (value & 0xFF);
                        }
                    } else {
                        i = pixels.length;
                        while (i-- > 0) {
                            img.indices[i] = (byte) pixels[i];
                        }
                    }
                } else { //convertir imagenes de hasta 256 colores a indexadas.
                    if (ncolors > MAX_COLORS) {
                        img = new DecodedImage(width, height, false);
                        img.pixels = pixels;
                        return img;
                    }
                    // generar tabla de colores
                    byte[] redPalette = new byte[ncolors];
                    byte[] greenPalette = new byte[ncolors];
                    byte[] bluePalette = new byte[ncolors];
                    byte[] alphaPalette = (keepAlpha ? new byte[ncolors] : null);

                    i = ncolors;
                    while (i-- > 0) {
                        redPalette[i] = (byte) (distinctColors[i] >> 16);
                        greenPalette[i] = (byte) (distinctColors[i] >> 8);
                        bluePalette[i] = (byte) (distinctColors[i]);
                        if (keepAlpha) {
                            alphaPalette[i] = (byte) (distinctColors[i] >> 24);
                        }
                    }

                    img = new DecodedImage(width, height, (ncolors <= 2) ? 1 : (ncolors <= 16) ? 4 : 8, redPalette, greenPalette, bluePalette, alphaPalette);
                    i = pixels.length;
                    while (i-- > 0) {
                        img.indices[i] = (byte) indexOfColor(distinctColors, ncolors, pixels[i]);
                    }
                }
                break;
            case 1: // ya es indexado, descartar alpha si todos los colores usados son opacos
                if (hasAlpha) {
                    // marcar colores usados
                    ncolors = 0;
                    int numColors = redPalette.length;
                    boolean[] usedColor = new boolean[numColors];
                    i = indices.length;
                    while (i-- > 0 && ncolors < numColors) {
                        int color = indices[i] & 0xFF;
                        if (!usedColor[color]) {
                            usedColor[color] = true;
                            ncolors++;
                        }
                    }
                    canDiscardAlpha = hasAlpha;
                    if (canDiscardAlpha) {// ver si alpha no aporta informacion
                        i = numColors;
                        while (i-- > 0 && canDiscardAlpha) {
                            if ((alphaPalette[i] & 0xFF) != 0xFF && usedColor[i]) {
                                canDiscardAlpha = false;
                            }
                        }
                    }

                    if (canDiscardAlpha) {
                        img = new DecodedImage(width, height, bitsPerPixel, redPalette, greenPalette, bluePalette, null);
                        img.indices = indices;
                    }
                }
                break;

            case 2:  // escala de grises, descartar alpha si todos los pixeles son opacos
                if (hasAlpha) {
                    canDiscardAlpha = true;
                    i = pixels.length;
                    while (i-- > 0 && canDiscardAlpha) {
                        canDiscardAlpha = ((pixels[i] & 0xFF000000) != 0xFF000000) ? false : canDiscardAlpha;
                    }
                    if (canDiscardAlpha) {
                        img = new DecodedImage(width, height, bitsPerPixel, false);
                        i = pixels.length;
                        while (i-- > 0) {
                            img.indices[i] = (byte) pixels[i];
                        }
                    }
                }
                break;
        }

        return img;
    }
}
