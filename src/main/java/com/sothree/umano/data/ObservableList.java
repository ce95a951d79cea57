package com.sothree.umano.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * ArrayList that calls every ChangeListener after each change made through the overridden methods
 * below.
 */
public abstract class ObservableList<T> extends ArrayList<T> {
	
	protected String name;
	protected Integer id;
	protected long timestamp = 0;
	
	protected final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	private void notifyListeners() {
		// Listeners run on the caller's thread while the listener list is locked.
		synchronized (listeners) {
			for (ChangeListener listener : listeners) {
				listener.onChanged();
			}
		}
	}
	
	public void addListener(ChangeListener listener) {
		// Removing first ensures a listener is never registered twice. A null listener is ignored.
		removeListener(listener);
		
		synchronized (listeners) {
			if (listener != null) {
				listeners.add(listener);
			}
		}
	}
	
	public void removeListener(ChangeListener listener) {
		synchronized (listeners) {
			if (listener != null) {
				listeners.remove(listener);
			}
		}		
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	public Integer getId() {
		// -1 stands for "no id".
		return (id == null ? -1 : id);
	}
	
	public void setName(String name) {
		// An empty name is stored as null, so hasName returns false.
		if (name == null || name.length() == 0) {
			this.name = null;
		} else {
			this.name = name;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public boolean hasName() {
		return name != null;
	}
	
	@Override
	public void add(int index, T object) {
		super.add(index, object);

		notifyListeners();
	}
	
	@Override
	public boolean add(T object) {
		//call super so that we can return correct value
		if (super.add(object)) {
			notifyListeners();
			return true;
		} else {
			return false;
		}
	}
	
	public boolean setItems(Collection<? extends T> collection) {
		//call super so that we can return correct value
		super.clear();
		if (super.addAll(collection)) {
			notifyListeners();
			return true;
		} else {
			notifyListeners();
			return false;
		}
	}
	
	@Override
	public boolean addAll(Collection<? extends T> collection) {
		//call super so that we can return correct value
		if (super.addAll(collection)) {
			notifyListeners();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean addAll(int index, Collection<? extends T> collection) {
		//call super so that we can return correct value
		if (super.addAll(index, collection)) {
			notifyListeners();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public T remove(int index) {
		T object = super.remove(index);
		
		// Removing a null element does not notify.
		if (object != null) {
			notifyListeners();
		}
		
		return object;
	}
	
	@Override
	public boolean remove(Object object) {
		if (super.remove(object)) {
			notifyListeners();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean removeAll(Collection<?> collection) {
		if (super.removeAll(collection)) {
			notifyListeners();
			return true;
		} else {
			return false;
		}
	}
	
	public void copyFrom(ObservableList<T> other) {
		// The super methods are used so listeners receive a single notification at the end.
		super.clear();
		
		for (T item : other) {
			super.add(item);
		}
		
		id = other.id;
		name = other.name;
		timestamp = other.timestamp;
		
		notifyListeners();
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void removeRange(int start, int end) {
		super.removeRange(start, end);
		notifyListeners();
	}

	//supress warnings because we compare types using compareTo()
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void removeItem(Comparable newItem) {
		Iterator<T> i = this.iterator();
        while (i.hasNext()) {
            // Every item that compareTo reports as 0 is removed. Listeners are notified even when
            // nothing was removed.
            if (newItem.compareTo(i.next()) == 0) {
                i.remove();
            }
        }
        
        notifyListeners();
	}
	
	@Override
	public void clear() {
		super.clear();
		notifyListeners();
	}
	
	public void reset() {
		clear();
		id = -1;
		name = null;
		timestamp = 0;
	}

	public long getTimestamp() {
		return this.timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void invalidate() {
		// A value of 1 keeps hasTimestamp true while making isExpired true.
		timestamp = 1;
	}
	
	/**
	 * An expired list is automatically out of date. Sync is required at this point
	 * to make sure that the items are up to date.
	 * 
	 * @return true if the timestamp is older than 30 minutes
	 */
	public boolean isExpired() {
		//30 minutes
		return System.currentTimeMillis() - timestamp > (30 * 60 * 1000);
	}
	
	public boolean hasTimestamp() {
		return timestamp > 0;
	}
}
