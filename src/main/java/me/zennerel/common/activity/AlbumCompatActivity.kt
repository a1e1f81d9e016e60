/*
 * Hosts a two-page album picker: page 0 is an AlbumFolderFragment and page 1 an AlbumFileFragment,
 * both made by AlbumPagerAdapter and found again through supportFragmentManager by tag.
 * AlbumPresenter does the loading, camera, permission, saved-state and result work, and the
 * activity forwards lifecycle callbacks to it after the base class has run. The public show
 * methods push data into whichever page fragment currently exists. Going back from the file page
 * returns to the folder page instead of closing.
 */
package me.zennerel.common.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.Menu
import android.view.MenuItem
import kotlinx.android.synthetic.main.common_activity_album_compat.*
import app.base.BaseWebActivity
import me.zennerel.common.fragment.AlbumFileFragment
import me.zennerel.common.fragment.AlbumFolderFragment
import app.presenter.AlbumPresenter
import me.zennerel.core.R
import me.zennerel.core.model.AlbumImageModel

class AlbumCompatActivity : BaseWebActivity() {

    /**
     * Created on first use without locking; every access here comes from activity callbacks or a
     * runnable posted to the pager's view.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) {
        AlbumPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_album_compat)
        initViews()
        presenter.setup(savedInstanceState)
    }

    private fun initViews() {
        setTitle(R.string.title_album)
        // Keeps both page fragments attached, so the tag lookups in showFolderImages, showFiles
        // and finishPage can find either page.
        vp_album.offscreenPageLimit = 2
        vp_album.adapter = AlbumPagerAdapter(supportFragmentManager)

        // Loading waits for a posted runnable so the pager has had a chance to add its page
        // fragments first. Results are delivered by tag lookup and are dropped when no matching
        // fragment is found.
        vp_album.post {
            presenter.loadImages()
        }
    }

    fun getSelectedPhotos() = presenter.selectedPhotos

    fun showFolderImages(imageList: List<AlbumImageModel>) {
        // Finds page 0 by the tag getFragmentTag builds from the pager id and position 0. If the
        // pager view is null, 0 is used as the id. Nothing happens if the fragment is missing or
        // is of another type.
        val tag1 = getFragmentTag(vp_album?.id ?: 0, 0)
        val fragment1 = supportFragmentManager.findFragmentByTag(tag1)
        if (fragment1 != null && fragment1 is AlbumFolderFragment) {
            fragment1.setImages(imageList)
        }
    }

    fun showModelChildren(model: AlbumImageModel) {
        showFiles(model.childs)
    }

    fun showFolders(folderList: List<String>) {
        showFiles(folderList)
    }

    /**
     * Fills page 1 and switches the pager to it, but only when that fragment exists.
     * showModelChildren and showFolders both end up here.
     */
    fun showFiles(list: List<String>) {
        val tag2 = getFragmentTag(vp_album?.id ?: 0, 1)
        val fragment2 = supportFragmentManager.findFragmentByTag(tag2)
        if (fragment2 != null && fragment2 is AlbumFileFragment) {
            fragment2.setImages(list)
            vp_album.currentItem = 1
        }
    }

    // On the file page, going back returns to the folder page instead of closing
    override fun finishPage() {
        // If the file page's fragment cannot be found, this branch does nothing and the activity
        // stays open.
        if (vp_album.currentItem == 1) {
            val tag = getFragmentTag(vp_album.id, 1)
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            if (fragment != null && fragment is AlbumFileFragment) {
                val files = fragment.getImagePaths()

                val tag1 = getFragmentTag(vp_album.id, 0)
                val fragment1 = supportFragmentManager.findFragmentByTag(tag1)
                if (fragment1 != null && fragment1 is AlbumFolderFragment) {
                    // The folder list is rebuilt from the file page's paths only when the folder
                    // page is still empty, so folder data that is already there is kept.
                    if (fragment1.isEmpty())
                        fragment1.setImages(presenter.buildFolders(files))
                    vp_album.currentItem = 0
                }
            }
        } else {
            super.finishPage()
        }
    }

    fun submitSelectedPhotos(selectedPhotos: ArrayList<String>) {
        presenter.returnResult(selectedPhotos)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        presenter.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val item = menu.add(0, Menu.FIRST, 0, "")
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        item.setTitle("拍照")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == Menu.FIRST) {
            presenter.openCamera()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    inner class AlbumPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Position 0 is the folder page. Every other position, which in practice is 1, is the file
         * page, set up with the presenter's maxSelect and sendMode when the fragment is created.
         */
        override fun getItem(i: Int): Fragment = when (i) {
            0 -> AlbumFolderFragment.newInstance()
            else -> AlbumFileFragment.newInstance(presenter.maxSelect, presenter.sendMode)
        }

        override fun getCount() = 2
    }

    companion object
}
