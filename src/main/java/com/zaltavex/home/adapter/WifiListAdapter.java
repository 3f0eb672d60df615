/*
 * Lists Wi-Fi networks with their SSID, a signal icon picked from the RSSI, a lock icon and a
 * check mark on the selected network. The adapter owns its list: updateData replaces the contents
 * with a deduplicated copy of the given list, and setSelectedItem changes which SSID is checked,
 * each then redrawing the rows. getList and getWifiSelected let the caller read both back.
 */
package com.zaltavex.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.model.Network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater layoutInflater;

    /**
     * Starts as a fresh Network so the check-mark comparison in getView has an object to read
     * before any selection is made.
     */
    private Network wifiSelected = new Network();
    private List<Network> wifiList;

    /**
     * Constructor
     *
     * @param context Context
     */
    public WifiListAdapter(Context context) {
        this.context = context;
        wifiList = new ArrayList<>();
        layoutInflater = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        return wifiList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // View from XML
        view = layoutInflater.inflate(R.layout.item_wifi, null);

        // Current object
        final Network network = wifiList.get(position);

        // Views
        TextView name = view.findViewById(R.id.name_text);
        ImageView lockImage = view.findViewById(R.id.lock_image);
        ImageView powerImage = view.findViewById(R.id.power_image);
        ImageView checkImage = view.findViewById(R.id.check_image);

        name.setText(network.getSsid());
        // Example: an RSSI of -80 gives ic_wifi1, -70 gives ic_wifi2, and -60 or anything higher
        // gives ic_wifi3.
        if(network.getRssi() < -75) { powerImage.setImageResource(R.drawable.ic_wifi1); }
        else if(network.getRssi() < -60) { powerImage.setImageResource(R.drawable.ic_wifi2); }
        else { powerImage.setImageResource(R.drawable.ic_wifi3); }
        lockImage.setVisibility(network.getType() == 7 ? View.INVISIBLE : View.VISIBLE);
        // Selection is matched by SSID alone, so every entry sharing the selected SSID gets the
        // check mark.
        checkImage.setVisibility(network.getSsid().equals(wifiSelected.getSsid()) ? View.VISIBLE : View.INVISIBLE);

        return view;
    }

    /**
     * Duplicates are judged by Network's equals and hashCode through the HashSet, and the list
     * then follows the set's iteration order instead of the order of newList.
     */
    public void updateData(List<Network> newList) {

        Network emptyNetwork = new Network();
        emptyNetwork.setSsid("");

        // Remove duplicate
        Set<Network> set = new HashSet<>();
        set.addAll(newList);

        // Update data
        wifiList.clear();
        wifiList.addAll(set);
        // Removes an entry equal to emptyNetwork by Network's equals; List.remove drops only the
        // first match, and the set has left at most one.
        wifiList.remove(emptyNetwork);

        notifyDataSetChanged();
    }

    public void setSelectedItem(Network network)
    {
        // Stored by reference; only its SSID is compared when rows are drawn.
        wifiSelected = network;
        notifyDataSetChanged();
    }

    public List<Network> getList() {
        return wifiList;
    }

    public Network getWifiSelected() { return wifiSelected; }
}
