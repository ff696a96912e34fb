/*
 * Shows a single image as a page. The drawable id is passed through newInstance in the arguments
 * Bundle, so it survives recreation of the fragment. onCreate reads the id back into imageResId,
 * and onCreateView sets it on the layout's ImageView.
 */
package com.gardario.android.foxshow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gardario.android.tvutalkshow.R;

public class SlideFragment extends Fragment
{
  @DrawableRes
  int imageResId;

  public static SlideFragment newInstance(@DrawableRes int imageResId)
  {
    SlideFragment fragment = new SlideFragment();
    Bundle args = new Bundle();
    // The key here must match the one that onCreate reads back.
    args.putInt("imageResId", imageResId);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // With no arguments or no key, imageResId keeps its default of 0 when the view is inflated.
    if (getArguments() != null && getArguments().containsKey("imageResId"))
      imageResId = getArguments().getInt("imageResId");
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.slide_layout, container, false);
    ((ImageView) view.findViewById(R.id.slide_image_view)).setImageResource(imageResId);

    return view;
  }
}
