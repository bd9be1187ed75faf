/*
 * Iterator with two modes chosen by the constructor; the stack field holds the MappedSequence in
 * mode 0 and the list of parent iterators in mode 1.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Mode 0 maps the items of a sequence; mode 1 walks a view tree depth-first,
 * keeping the iterators of the parent levels on a stack.
 */
public final class ViewHierarchyIterator implements Iterator, IteratorMarker {
	public final Object stack;
	public Iterator current;
	public final int mode;

	public ViewHierarchyIterator(MappedSequence sequence) {
		this.mode = 0;
		this.stack = sequence;
		this.current = ((ItemSequence) sequence.source).iterator();
	}

	public ViewHierarchyIterator(Iterator iterator) {
		this.mode = 1;
		this.stack = new ArrayList();
		this.current = iterator;
	}

	@Override
	public boolean hasNext() {
		switch(this.mode) {
			case 0:
			default:
				// In mode 1 this checks only current, which next never leaves exhausted while a
				// parent level still has items.
				return this.current.hasNext();
		}
	}

	@Override
	public Object next() {
		switch(this.mode) {
			case 0:
				return ((ValueMapper)((MappedSequence)this.stack).mapper).map(this.current.next());
			default:
				View view = (View)this.current.next();
				ArrayList parents = (ArrayList)this.stack;
				Iterator children = null;
				ViewGroup group;
				if(view instanceof ViewGroup) {
					group = (ViewGroup)view;
				}
				else {
					group = null;
				}

				if(group != null) {
					children = new IndexedIterator(2, group);
				}

				// Descends only into a group that has children, saving the current level for
				// later.
				if(children != null && children.hasNext()) {
					parents.add(this.current);
					this.current = children;
				}
				else {
					// Example: a root group A whose child iterator yields leaves B and C gives A,
					// B, C. After C this loop pops back to the exhausted root iterator and stops
					// on the empty stack, so hasNext turns false.
					while(!this.current.hasNext() && !parents.isEmpty()) {
						this.current = (Iterator)CollectionsHelper.last(parents);
						MutableCollectionsHelper.removeLast(parents);
					}
				}

				return view;
		}
	}

	@Override
	public void remove() {
		switch(this.mode) {
			case 0:
			default:
				throw new UnsupportedOperationException("Operation is not supported for read-only collection");
		}
	}
}
