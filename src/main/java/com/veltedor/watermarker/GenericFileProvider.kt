/*
 * Declares a FileProvider subclass that adds no behaviour and inherits all content URI handling
 * from androidx.
 */
package com.veltedor.watermarker

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
