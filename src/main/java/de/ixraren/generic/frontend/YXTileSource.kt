/*
 * Online osmdroid tile source whose tile URLs put the row before the column, as zoom/y/x. Zoom
 * range, tile size, file ending, base URLs, credits and download policy are all passed unchanged
 * to the base class.
 */
package de.ixraren.generic.frontend

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy
import org.osmdroid.util.MapTileIndex

open class YXTileSource(
        aName: String?,
        aZoomMinLevel: Int,
        aZoomMaxLevel: Int,
        aTileSizePixels: Int,
        aImageFilenameEnding: String?,
        aBaseUrl: Array<String>?,
        copyright: String?,
        pTileSourcePolicy: TileSourcePolicy?
) : OnlineTileSourceBase(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
        aImageFilenameEnding, aBaseUrl, copyright, pTileSourcePolicy) {

    /**
     * For example, zoom 5, x 17 and y 11 with ".png" give base + "5/11/17.png", where base is one
     * of the configured base URLs.
     */
    override fun getTileURLString(pMapTileIndex: Long): String {
        // Tile path is zoom/y/x
        return baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" +
                MapTileIndex.getY(pMapTileIndex) + "/" +
                MapTileIndex.getX(pMapTileIndex) +
                mImageFilenameEnding
    }

    override fun toString(): String {
        return this.name()
    }
}
