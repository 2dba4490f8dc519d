/*
 * A fragment base that adds a title bar around the bound content. The frame layout
 * activity_ht_frame_base becomes mBaseView and the binding root becomes mContentLayout.
 * onViewCreated moves the content into the frame's base_root_layout with a top margin for the bar,
 * then finds the bar, and only after that calls the parent's onViewCreated. setTitleBarVisible and
 * setTitle act on the bar once it has been found. setTitleBarVisible also changes the content's
 * top margin to match.
 */
package com.draretra.base.mvvm.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.CallSuper
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.viewbinding.ViewBinding
import com.draretra.base.R
import com.draretra.base.frame.widget.BaseTitleBar
import com.draretra.base.mvvm.activity.ViewBindingUtil
import com.draretra.base.util.DensityUtils
import java.lang.reflect.ParameterizedType

abstract class BaseTitleBindingFragment<VB : ViewBinding> : BaseBindingFragment<VB>() {

    /**
     * Stays null until onViewCreated finds R.id.title_bar in the frame.
     */
    var baseTitleBar: BaseTitleBar? = null
        private set



    @CallSuper
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (mBaseView == null) {
            // Unlike the parent class, mBaseView here is the shared frame, and the binding root is
            // kept apart as mContentLayout.
            mBaseView =
                inflater.inflate(R.layout.activity_ht_frame_base, null)

            val superClassGenericType = javaClass.genericSuperclass as ParameterizedType
            val bindingClass =
                superClassGenericType.actualTypeArguments[0] as Class<*>
            if (bindingClass.superclass.simpleName == "ViewDataBinding") {
                val binding = DataBindingUtil.inflate<ViewDataBinding>(
                    inflater,
                    getLayoutResId(),
                    null,
                    false
                )
                binding.lifecycleOwner = viewLifecycleOwner
                _binding = binding as VB
            } else {
                _binding = ViewBindingUtil.inflateWithGeneric<VB>(this, layoutInflater)
            }

            mContentLayout = mBinding!!.root
        } else {
            // 由于Fragment被复用了，因此mBaseView可能还有其它的Parent
            val parent = mBaseView.parent as ViewGroup?
            parent?.removeAllViews()
        }

        return mBaseView
    }


    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This runs before initBaseViews, so on the first view creation baseTitleBar is still
        // null. The content then always gets the title-bar margin; setTitleBarVisible(false)
        // removes it afterwards.
        addViewToRootLayout(mContentLayout)
        // A clickable content view consumes touches, so they do not pass through to views below
        // it.
        mContentLayout?.isClickable = true
        initBaseViews()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * 初始化需要的基础View
     * **/
    private fun initBaseViews() {
        // The non-null assertion throws if the frame layout has no title_bar.
        baseTitleBar = mBaseView?.findViewById<BaseTitleBar>(R.id.title_bar)!!
    }


    /**
     * 将viewGroup添加到root layout下
     * */
    override fun addViewToRootLayout(view: View?) {
       if (view != null) {
            // A view can have only one parent, so it is detached before being added to the root.
            if (view.parent != null) {
                val oldParent = view.parent
                (oldParent as ViewGroup).removeView(view)
            }

            //添加到root
            val rootLayout: ViewGroup? = mBaseView?.findViewById<ViewGroup>(R.id.base_root_layout)
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // The content starts below the bar by the title-bar height. The margin drops to 0 only
            // when the bar has already been found and is GONE.
            layoutParams.topMargin = DensityUtils.getTitlebarHeight(context)
            if (baseTitleBar != null && baseTitleBar!!.visibility == View.GONE) {
                layoutParams.topMargin = 0
            }
            // rootLayout must exist, or the assertion throws. Adding at index 0 puts the content
            // first in the child order, so siblings added after it draw on top.
            rootLayout!!.removeView(view)
            rootLayout.addView(view, 0, layoutParams)
        }
    }

    /**
     * 设置Titlebar显示隐藏
     */
    protected open fun setTitleBarVisible(isVisible: Boolean) {
        // Showing or hiding the bar alone would leave a gap or an overlap, so the content margin
        // is changed with it.
        if (baseTitleBar != null) {
            baseTitleBar!!.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
        val temp = mContentLayout?.layoutParams
        var params: FrameLayout.LayoutParams? = null
        // The margin only changes when the content sits in FrameLayout params, as
        // addViewToRootLayout sets up; other params are left alone.
        if (temp is FrameLayout.LayoutParams) {
            params = temp
        }
        if (params != null) {
            params.topMargin = if (isVisible) DensityUtils.getTitlebarHeight(context) else 0
            mContentLayout?.layoutParams = params
        }
    }


    /**
     * titleBar的setTitle
     * */
    open fun setTitle(id: Int) {
        // Has no effect before onViewCreated has set baseTitleBar.
        if(baseTitleBar!=null){
            baseTitleBar!!.setTitleText(id)
        }
    }

    /**
     * titleBar的setTitle
     * */
    open fun setTitle(title: String?) {
        // As with the resource version, a title set before the bar is found is dropped.
        if(baseTitleBar!=null){
            baseTitleBar!!.setTitleText(title)
        }
    }
}
