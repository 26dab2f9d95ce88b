/*
 * Hosts a three-tab ViewPager showing WZFirstFragment, WZSecFragment and WZThrFragment, with tab
 * labels drawn by UmeTabPageIndicator. A separate tappable area starts a fixed HLS live stream
 * through playUrl1. The title back button closes the screen.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.imageswitchwall.ImageSwitchWall;
import com.belvenix.mobile.zs.common.voteview.UmeTabPageIndicator;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;

public class WenZhengZbActivity extends BasePlayerActivity implements
        View.OnClickListener, ImageSwitchWall.OnItemClickListener{
    private RelativeLayout rel_zb;
    /**
     * Tab labels, indexed by page position. The array needs at least as many entries as getCount
     * returns.
     */
    private final String[] title = new String[]{"网友问政","访谈记录","现场图片"};
    @Override
    public void onItemClick(ViewGroup parent, View v, int position){
    }

    @Override
    public void onClick(View view){
        Intent intent = new Intent();
        switch(view.getId()){
            case R.id.btn_back_title:
                finishCurrentActivity();
                break;
        }
    }
    @Override
    protected int setLayout(){
        return R.layout.activity_wenzheng;
    }

    @Override
    protected TitleModel setTitleModel(){
        return new TitleModel(TitleModel.TitleOfActivity.other, this,this,"问政直播");
    }

    @Override
    protected void initBase(){
        // The adapter must be set on the pager before the indicator is attached, because the
        // indicator reads its tabs from the pager's adapter.
        ViewPager pager = (ViewPager) findViewById(R.id.pager1);
        rel_zb = (RelativeLayout)findViewById(R.id.rel_zb);
        rel_zb.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View v){
                // Starts the live stream when the area is tapped.
                playUrl1("http://live.news.example/hls/LIVE_XW.m3u8");
            }
        });
        // FragmentPagerAdapter keeps created fragments in the support FragmentManager and calls
        // getItem only for positions it does not already hold.
        TypeAdapter mAdapter = new TypeAdapter(getSupportFragmentManager());
        pager.setAdapter(mAdapter);
        UmeTabPageIndicator pageIndicator = (UmeTabPageIndicator)findViewById(R.id.laucher_tab_top1);
        pageIndicator.setViewPager(pager);        
    }

    private class TypeAdapter extends FragmentPagerAdapter{

        public TypeAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        
        public Fragment getItem(int position){
            Fragment fragment;
            switch(position){
                case 0:
                    fragment = new WZFirstFragment();                                    
                    break;
                case 1:
                    fragment = new WZSecFragment();
                    break;
                case 2:
                    fragment = new WZThrFragment();
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position){
            // Any position past the end of the array throws ArrayIndexOutOfBoundsException.
            return title[position];
        }

        @Override
        public int getCount(){
            // Must stay equal to the number of switch cases in getItem and to the length of the
            // title array.
            return 3;        
        }
    }
}
