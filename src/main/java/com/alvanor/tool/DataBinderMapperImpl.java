/*
 * Maps data-binding layouts to binding classes for the androidx data-binding runtime. The static
 * block registers one layout, activity_user_config, in layoutIdMap. getDataBinder builds a
 * MainBinding for that layout only when the root view carries the expected tag, and returns null
 * for everything else. Tag-to-id and BR-id-to-name lookups go to the shared LayoutIdLookup and
 * BrIdLookup tables. collectDependencies chains the library's base adapters mapper so that its
 * bindings are found as well.
 */
package com.alvanor.tool;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.binding.MainBinding;

import com.alvanor.lanberex.R;

import shared.BrIdLookup;
import shared.LayoutIdLookup;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  public DataBinderMapperImpl() {}

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View view,
      int layoutId) {
    // A registered layout with an untagged root throws; any tag other than the exact string gives
    // null instead of a binding.
    if (layoutIdMap.get(layoutId) > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      } else {
        return "layout/activity_user_config_0".equals(view.getTag()) ? new MainBinding(view, dataBindingComponent) : null;
      }
    }
    return null;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View[] views,
      int layoutId) {
    // Null or empty input returns here, before views[0] is read.
    if (views == null || views.length == 0) {
      return null;
    }
    if (layoutIdMap.get(layoutId) > 0) {
      if (views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      } else {
        return null;
      }
    }
    return null;
  }

  @Override
  public final int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer layoutId = (Integer) LayoutIdLookup.keys.get(tag);
    return layoutId == null ? 0 : layoutId;
  }

  @Override
  public final String convertBrIdToString(int localId) {
    return (String) BrIdLookup.keys.get(localId);
  }

  @Override
  public final List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
  /**
   * Holds the one data-bound layout. Every layout id not put here reads as 0.
   */
  public static final SparseIntArray layoutIdMap = new SparseIntArray(1);

  static {
    layoutIdMap.put(R.layout.activity_user_config, 1);
  }
}
