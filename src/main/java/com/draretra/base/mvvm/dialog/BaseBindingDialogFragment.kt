/*
 * A dialog fragment base that inflates the binding named by its generic argument, sizes its window
 * and runs the subclass's setup hooks. The calls come in lifecycle order. onCreate picks the
 * fullscreen style. onCreateView uses reflection on VB to choose data-binding or view-binding
 * inflation. onViewCreated calls initView, initListener and initData in that order.
 * onActivityCreated then applies the width, height, gravity, animation and padding hooks to the
 * dialog window. The size flags and gravity are read only there, so they must be set before it
 * runs.
 */
package com.draretra.base.mvvm.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import com.draretra.base.R
import com.draretra.base.frame.view.BaseView
import com.draretra.base.mvvm.activity.ViewBindingUtil
import com.draretra.base.util.DensityUtils
import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.components.support.RxAppCompatDialogFragment
import java.lang.reflect.ParameterizedType

abstract class BaseBindingDialogFragment<VB : ViewBinding> : RxAppCompatDialogFragment(),
    BaseView {
    private var _binding: VB? = null
    /**
     * The non-null assertion throws if this is read before onCreateView has set _binding.
     */
    protected val mBinding get() = _binding!!
    /**
     * The two flags work in opposite ways. With isResetWidth true the width comes from
     * getLayoutWidth, otherwise it is the full screen width. With isResetHeight true the height is
     * the screen height minus the status bar, otherwise it comes from getLayoutHeight.
     */
    private var isResetWidth = false
    private var isResetHeight = false

    /**
     * 0 means the window's own gravity is kept.
     */
    private var mGravity = 0

    open fun setResetHeight(resetHeight: Boolean) {
        isResetHeight = resetHeight
    }

    open fun setResetWidth(resetWidth: Boolean) {
        isResetWidth = resetWidth
    }

    /**
     * 布局文件
     */
    @LayoutRes
    protected abstract fun getLayoutResId(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // VB is read from the direct superclass's type argument. The concrete dialog must
        // therefore extend this class directly with a concrete binding class, or these casts fail.
        val superClassGenericType = javaClass.genericSuperclass as ParameterizedType
        val bindingClass =
            superClassGenericType.actualTypeArguments[0] as Class<*>
        // Only the immediate superclass's simple name is checked. Any other binding class goes to
        // the view-binding path.
        if (bindingClass.superclass.simpleName == "ViewDataBinding") {
            // The layout is inflated with no parent and not attached; the returned root is handed
            // to the dialog as its view.
            val binding = DataBindingUtil.inflate<ViewDataBinding>(
                inflater,
                getLayoutResId(),
                null,
                false
            )
            // Layout expressions observe LiveData with the fragment's view as owner.
            binding.lifecycleOwner = viewLifecycleOwner
            _binding = binding as VB
        } else {
            // Otherwise ViewBindingUtil builds the binding from this fragment's generic type and
            // layoutInflater.
            _binding = ViewBindingUtil.inflateWithGeneric<VB>(this, layoutInflater)
        }
        return _binding?.root
    }

    /**
     * setStyle has to run before the dialog is built in onCreateDialog, which is why it is called
     * in onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 使用全屏主题
        setStyle(STYLE_NO_TITLE, R.style.CommonDialog_Fullscreen)
    }

    /**
     * The value is stored and only applied in onActivityCreated.
     */
    fun setGravity(gravity: Int) {
        mGravity = gravity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //达到dialog模式全屏幕效果 ,而状态栏是显示的
        val window: Window? = dialog?.window
        // Without a dialog or window there is nothing to size, so all window settings are skipped.
        if (window == null) {
            return
        }
        val screenWidth: Int = DensityUtils.getScreenWidth(context)
        val screenHeight: Int = DensityUtils.getScreenHeight(context)
        val statusBarHeight: Int = DensityUtils.getStatusBarHeight(context)
        val params: WindowManager.LayoutParams = window.attributes
        // Example: on a 1080x2340 screen with a 63px status bar and neither flag set, the result
        // is width 1080 and height WRAP_CONTENT. With isResetHeight set, the height becomes 2340 -
        // 63 = 2277.
        if (isResetWidth) {
            params.width = getLayoutWidth()
        } else {
            params.width = screenWidth
        }
        if (isResetHeight) {
            params.height = screenHeight - statusBarHeight
        } else {
            params.height = getLayoutHeight()
        }
        if (mGravity != 0) {
            params.gravity = mGravity
        }
        window.attributes = params
        // 0 means no animation style. The hook is called twice, so it should return the same value
        // each time.
        if (setWindowAnimations() != 0) {
            window.setWindowAnimations(setWindowAnimations())
        }

        // Padding on the decor view insets the content from the window edges on both sides and top
        // and bottom.
        window.decorView.setPadding(
            horizontalPadding(),
            verticalPadding(),
            horizontalPadding(),
            verticalPadding()
        )
    }

    /**
     * The hooks run after the view exists, so they can use mBinding.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initListener()
        initData()
    }

    override fun getLifecycleProvider(): LifecycleProvider<FragmentEvent> {
        return this
    }

    protected abstract fun initView()

    /**
     * 配置动画
     */
    protected open fun setWindowAnimations(): Int {
        return 0
    }

    open fun getLayoutHeight(): Int {
        return WindowManager.LayoutParams.WRAP_CONTENT
    }

    open fun getLayoutWidth(): Int {
        return WindowManager.LayoutParams.MATCH_PARENT
    }

    /**
     * @return 内容的横向内边距
     */
    open fun horizontalPadding(): Int {
        return 0
    }

    /**
     * @return 内容的竖直内边距
     */
    open fun verticalPadding(): Int {
        return 0
    }

    /**
     * 初始化监听器
     */
    protected abstract fun initListener()

    /**
     * 初始化数据
     */
    protected abstract fun initData()

    override fun showNetErrorView() {}

    /**
     * The keyboard is hidden first, while the view still has a window token.
     * dismissAllowingStateLoss does not throw after state is saved, and any other exception is
     * printed and swallowed.
     */
    override fun dismiss() {
        try {
            hideSoftInput()
            super.dismissAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun show(manager: FragmentManager?) {
        if (manager == null) return
        try {
            // The class name serves as the tag. If show throws, the fragment is added through a
            // transaction that is committed at once, with state loss allowed.
            super.show(manager, javaClass.name)
        } catch (e: Exception) {
            manager.beginTransaction().add(this, javaClass.name)
                .commitNowAllowingStateLoss()
        }
    }

    protected fun <T : View> find(@IdRes id: Int): T {
        return view?.findViewById<T>(id) as T
    }

    /**
     * 隐藏键盘
     */
    private fun hideSoftInput() {
        // This does nothing before the view exists or while it has no window token.
        view?.let {
            val inputManager =
                it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (it.windowToken != null && inputManager != null) {
                inputManager.hideSoftInputFromWindow(it.windowToken, 0)
            }
        }
    }
}
