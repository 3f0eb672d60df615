package com.zaltavex.home.listener;

import com.zaltavex.home.model.Cat;

/**
 * Cat chosen in the new-cat dialog.
 */
public interface SelectCatListener {

    void onSelect(Cat cat);
}
