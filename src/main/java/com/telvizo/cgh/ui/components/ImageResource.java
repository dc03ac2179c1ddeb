package com.telvizo.cgh.ui.components;

/**
 * Anchors the program's images: they sit beside this class in its package and are found with
 * {@code ImageResource.class.getResource(name)}.
 */
public class ImageResource {
}
