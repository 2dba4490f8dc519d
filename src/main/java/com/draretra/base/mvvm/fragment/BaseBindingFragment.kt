/*
 * A fragment base that inflates its layout through the binding type named by its generic argument
 * and caches the root in the inherited mBaseView. onAttach finds a BaseActivity for mActivity.
 * onCreateView inflates only when mBaseView is null; otherwise it detaches the cached root from
 * its old parent. onDestroyView clears both the binding and mBaseView, so the next onCreateView
 * inflates again.
 */
package com.draretra.base.mvvm.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.viewbinding.ViewBinding
import com.draretra.base.HTActivityManager
import com.draretra.base.frame.activity.BaseActivity
import com.draretra.base.frame.fragment.CommonFragment
import com.draretra.base.mvvm.activity.ViewBindingUtil
import java.lang.reflect.ParameterizedType

abstract class BaseBindingFragment<VB : ViewBinding> : CommonFragment() {

    /**
     * Set in onAttach, either to the attaching context or, failing that, to the top BaseActivity
     * from HTActivityManager.
     */
    lateinit var mActivity: BaseActivity

    /**
     * 添加view的绑定式初始化
     * */
    internal var _binding: VB? = null

    /**
     * This is nullable: it is null before onCreateView and after onDestroyView.
     */
    protected val mBinding
        get() = _binding


    override fun onAttach(context: Context) {
        super.onAttach(context)
        searchForActivity(context)
    }


    private fun searchForActivity(context: Context) {
        if (context is BaseActivity) {
            mActivity = context
        } else if (!this::mActivity.isInitialized) {
            mActivity = HTActivityManager.getInstance()
                .getTopBaseActivity()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflation works as in BaseBindingDialogFragment: VB comes from the direct
        // superclass's type argument, and only an immediate ViewDataBinding parent selects data
        // binding.
        if (mBaseView == null) {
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
            mBaseView = mBinding!!.root
        } else {
            // 由于Fragment被复用了，因此mBaseView可能还有其它的Parent
            val parent = mBaseView.parent as ViewGroup?
            parent?.removeAllViews()
        }
        // Here mBaseView and mContentLayout are the same view; BaseTitleBindingFragment keeps them
        // apart.
        mContentLayout = mBaseView
        return mContentLayout
    }




    protected open fun startActivity(
        clazz: Class<out BaseActivity?>,
        extra: Bundle? = null
    ) {
        // This uses mActivity, so a call before onAttach throws for the uninitialized lateinit
        // property.
        val intent = Intent(mActivity, clazz)
        if (extra != null) {
            intent.putExtras(extra)
        }
        mActivity.startActivity(intent)
    }

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing mBaseView makes the next onCreateView inflate a fresh binding instead of
        // reusing the old root.
        _binding = null
        mBaseView = null
    }

    /**
     * Final and empty: subclasses get their views through mBinding.
     */
    final override fun findViews() {

    }

}
