/*
 * A RecyclerView adapter that shows image thumbnails, each from a bundled resource, a local file
 * or a remote URL, and saves a remote image into the app's files directory when its row is tapped.
 * The downloading array, keyed by adapter position, and each item's downloaded flag decide which
 * indicator bindItem shows. A tap starts a Picasso load into a Target and marks the row as
 * loading. On success the bitmap is written as a JPEG on a background thread, then the item is
 * updated and rebound on the UI thread. The context must be an ImageCreaterActivity, because the
 * click handler casts it.
 */
package app.bible

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.ImageCreaterActivity
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ImageAdapter(private val context: Context, var items: ArrayList<ImageData>?) :
    RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {
    /**
     * Keys are adapter positions captured at tap time. A position with no entry reads as false.
     */
    val downloading = SparseBooleanArray()
    /**
     * Called with the adapter position of a tapped row that is bundled or already downloaded, and
     * also when the tapped item or the list is null.
     */
    var clickListener: ((Int) -> Unit)? = null
    var itemListener: ImageItemListener? = object : ImageItemListener {}

    inner class ImageViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        private val thumbnail: ImageView = itemView.findViewById(R.id.imageView)
        private val downloadIcon: ImageView = item.findViewById(R.id.downloadIV)
        private val progressView: View = item.findViewById(R.id.downloadProgress)

        /**
         * The visibility branches give three states: an idle row that is not downloaded shows the
         * download icon, a loading row shows the progress view, and any other row shows neither.
         */
        fun bindItem(imageData: ImageData?) {
            imageData?.let {
                val isDownloading = downloading.get(adapterPosition)

                if(!imageData.downloaded && !isDownloading) {
                    downloadIcon.visibility = View.VISIBLE
                    progressView.visibility = View.GONE
                }else if(isDownloading) {
                    downloadIcon.visibility = View.GONE
                    progressView.visibility = View.VISIBLE
                }else {
                    downloadIcon.visibility = View.GONE
                    progressView.visibility = View.GONE
                }

                // The source is chosen in priority order: resource id, then the saved file, then
                // the URL.
                if (imageData.isResource) {
                    Picasso.get().load(imageData.resId).fit().centerCrop().into(thumbnail)
                } else if (imageData.downloaded) {
                    Picasso.get().load(Uri.fromFile(imageData.file)).fit().centerCrop()
                        .into(thumbnail)
                } else {
                    Picasso.get().load(imageData.url).fit().centerCrop().into(thumbnail)
                }
            }
        }

        init {
            // Both indicators stay hidden until bindItem runs.
            downloadIcon.visibility = View.GONE
            progressView.visibility = View.GONE

            itemView.setOnClickListener {
                // Only items that are neither bundled nor downloaded yet start a download on click
                if(items?.get(adapterPosition)?.isResource != false || items?.get(adapterPosition)?.downloaded != false) {
                    clickListener?.invoke(adapterPosition)
                    return@setOnClickListener
                }

                // A second tap on a row that is still loading is ignored.
                if(downloading.get(adapterPosition)) return@setOnClickListener

                val item = items?.get(adapterPosition)
                val url = item?.url
                if(item != null && !url.isNullOrBlank()){
                    val uri = Uri.parse(url)
                    val file = File(App.instance.filesDir, uri.lastPathSegment)
                    // Picasso holds a target only weakly, so the activity's list keeps it until a
                    // callback has run.
                    val resultList = (context as ImageCreaterActivity).resultList
                    Picasso.get().load(uri).into(object: Target{
                        init { resultList.add(this) }
                        // The position is captured when the row is tapped, so the callbacks update
                        // that index even if this holder is rebound to another row later.
                        val position:Int = adapterPosition
                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        }

                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            resultList.remove(this)
                            // The bounds check keeps a shrunken list from being indexed out of
                            // range.
                            if(position >= 0 && position < (items?.size ?: 0)) {
                                downloading.delete(position)
                                notifyItemChanged(position)
                            }
                        }

                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            resultList.remove(this)
                            doAsync {
                                if(bitmap != null) {
                                    try {
                                        // The image is compressed at full JPEG quality, and the
                                        // stream is closed once compress returns.
                                        FileOutputStream(file).run {
                                            bitmap.compress(
                                                Bitmap.CompressFormat.JPEG,
                                                100,
                                                this
                                            )
                                            close()
                                        }
                                    } catch (e: IOException) {
                                    }

                                    // The row's state is changed where the list reads it, on
                                    // the UI thread.
                                    uiThread {
                                        if (position >= 0 && position < (items?.size ?: 0)) {
                                            items?.get(position)?.downloaded = true
                                            items?.get(position)?.file = file
                                            downloading.delete(position)
                                            notifyItemChanged(position)
                                        }
                                    }
                                }
                            }
                        }
                    })

                    // The row is marked as loading after the request starts, and rebinding it
                    // makes bindItem show the progress view.
                    downloading.put(adapterPosition, true)
                    notifyItemChanged(adapterPosition)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bindItem(items?.get(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val v =
            LayoutInflater.from(parent.context)?.inflate(R.layout.image_adapter, parent, false)
        // Inflating with attachToRoot false lets the RecyclerView attach the view itself.
        return ImageViewHolder(v!!)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows.
        return items?.size ?: 0
    }

}
