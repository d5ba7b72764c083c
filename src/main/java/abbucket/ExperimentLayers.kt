/*
 * Returns a copy of the AbData whose layers carry buckets from LayerBucketResolver, with bucketEnc
 * cleared wherever it was set.
 */
package abbucket

import app.abtest.AbData
import com.game.opsdk.core.abtest.model.Layer
import com.game.opsdk.core.abtest.utils.LayerBucketResolver

fun AbData.withResolvedBuckets(): AbData {
    val resolvedLayers = ArrayList<Layer>(this.layer.size)
    for (layer in this.layer) {
        val resolvedBuckets = LayerBucketResolver.resolveBucket(layer)
        val resolvedLayer = when {
            layer.bucketEnc != null -> layer.copy(
                bucket = resolvedBuckets,
                bucketEnc = null
            )
            // A layer without bucketEnc is copied only if resolving changed its buckets; otherwise
            // the same instance is kept.
            resolvedBuckets != layer.bucket -> layer.copy(bucket = resolvedBuckets)
            else -> layer
        }
        resolvedLayers.add(resolvedLayer)
    }
    return copy(layer = resolvedLayers)
}
