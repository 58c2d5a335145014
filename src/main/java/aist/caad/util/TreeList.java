package aist.caad.util;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;

/** List implementation backed by an AVL tree, giving logarithmic time
 * for add, remove, and get.
 * <br/>
 * The list implements the usual List iterator, but also offers
 * handles that stay attached to an element. A handle also allows
 * to move an element to a different position.
 * <br/>
 * Operations that are not logarithmic are toString() and clear().
 * All nodes without children share the static leaf node as sentinel.
 * @param <E>
 */
public class TreeList<E> extends AbstractList<E> {
    /**
     * Shared empty subtree with weight 0 and null content; every missing son points here.
     */
    protected static final Node<?> leaf = new Node<>();
    
    Node<E> root;
    
    public TreeList(){
        // The sentinel gets the field default height 1 when built; setting it to 0 makes empty
        // subtrees count as height 0 in the balance checks.
        leaf.height = 0;
        root=(Node<E>) leaf;
    }
    
    /**Adds the Object o at the index position, all objects behind it
     * will change position accordingly. The new position will have
     * index = index.
     * @param index Index where the Object will be inserted.
     * @param o Object.
     */
    @Override
    public void add(int index, E o){
        if(index<0 || index>root.weight)
            throw new IndexOutOfBoundsException("For Index: "+index);
        // An empty list is the shared sentinel, which must never receive sons, so the first node
        // becomes the root directly.
        if(index==0 && root==leaf)
            root=new Node(new Handle<>(o), this);
        else
            root.add(o,index);
    }
    
    /**Adds the Object o at the end of the list.
     * @param o Object.
     */
    @Override
    public boolean add(E o){ 
        if(root!=leaf){
            Node<E> n=root;
            while(n.major!=leaf)
                n=n.major;
            // The new node's parent and minorSon are set only by reValues inside reAvlRec from n.
            n.major = new Node<>(new Handle<>(o), this);
            n.reAvlRec();
        }else
            root=new Node<>(new Handle<>(o), this);
        return true;
    }
    
    /** 
     * clears the list, invalidates all handles.
     * This operation runs in linear time.
     */
    @Override
    public void clear() {
        if(root!=leaf) root.invalidateRec();
        root=(Node<E>) leaf;
    }
    
    @Override
    public boolean isEmpty(){
        if(root==leaf) return true;
        else return false;
    }
    
    @Override
    public E get(int index){
        return getHandle(index).content;
    }

    /** 
     * The object with index index will henceforth be easily accessed
     * via the handle.
     * @param index Index of the object.
     * @return Handle on that object.
     */
    public Handle<E> getHandle(int index){
        if(index<0 || index>=root.weight)
            throw new IndexOutOfBoundsException("For Index: "+index);
        return root.get(index);
    }
    
    /**
     * @return number of elements in the list.
     */
    @Override
    public int size(){
        return root.weight;
    }
    
    /**
     * Finds the element at the index position and deletes it from
     * the list.
     * @param index
     * @return The object that was deleted.
     */
    @Override
    public E remove(int index){
        if(index<0 || index>=root.weight)
            throw new IndexOutOfBoundsException("For Index: "+index);
        // A single element sits in the root, which is replaced by the sentinel after its handle is
        // invalidated.
        if(root.weight==1){
            root.content.belong=null;
            E r=root.content.content;
            root=(Node<E>)leaf;
            return r;
        }else{
            return root.remove(index);
        }
    }
    
    /** 
     * @return The object previously at the index position.
     */
    @Override
    public E set(int index, E o){
        Handle<E> h=getHandle(index);
        E r=h.get();
        h.set(o);
        return r;
    }
    
    /**Binary search requires the list to be ordered ascending.
     * @param c Searched object.
     * @return The index of the group of objects equal to the search object
     * if one is found and a negative number if none is found. In
     * the case of no found objects, -insertionpoint-1 is returned.
     */
    public int binSearch(Comparable<E> c){
        return root.binSearch(c,0);
    }
    
    /**Binary search requires the list to be ordered ascending.
     * @param c Comparator comparing the object in the list and
     * the searched object.
     * @param o Searched object.
     * @return The index of the group of objects equal to the search object
     * if one is found and a negative number if none is found. In
     * the case of no found objects, -insertionpoint-1 is returned.
     */
    public int binSearch(E o, Comparator<E> c){
        return root.binSearch(o,c,0);
    }
    
    @Override
    public ListIterator<E> listIterator(int index) {
        if(index<0 || index>root.weight)
            throw new IndexOutOfBoundsException("For Index: "+index);
        // At index size the iterator starts on the sentinel, whose null content marks the end.
        final Node<E> first=index==root.weight?(Node<E>) leaf:root.get(index).belong;
        return new ListIterator<E>(){
            /* A bidirectional iterator that stays attached to the
             * handles of its neighbouring elements.
             */

            Handle<E> next=first.content, last=null;

            @Override
            public void add(E o) {
                if(next==null)
                    TreeList.this.add(o);
                else{
                    if(next.isValid()==false) 
                        throw new ConcurrentModificationException();
                    next.add(o);
                }
                last=null;
            }

            @Override
            public void set(E o) {
                if(last==null)
                    throw new IllegalStateException("a call to set may not follow a call to add or remove");
                if(last.isValid()==false) 
                    throw new ConcurrentModificationException(); 
                last.content=o;
            }

            @Override
            public boolean hasNext() {
                if(next==null) return false;
                // Only removal of the element the iterator holds is detected here; other changes
                // to the list go unnoticed.
                if(next.isValid()==false) throw new ConcurrentModificationException(); 
                return true;
            }

            @Override
            public boolean hasPrevious() {
                // At the end, a previous element exists exactly when the list is not empty.
                if(next==null)
                    if(root!=leaf) return true;
                    else return false;
                if(next.isValid()==false) throw new ConcurrentModificationException();
                if(next.previous()!=null) return true;
                else return false;
            }

            @Override
            public E next() {
                if(next==null) throw new NoSuchElementException();
                if(next.isValid()==false) 
                    throw new ConcurrentModificationException(); 
                E r=next.content;
                last=next;
                next=next.next();
                return r;
            }

            @Override
            public E previous() {
                if(next==null)
                    if(root!=leaf)
                        next=root.last().content;
                    else
                        throw new NoSuchElementException();
                else{
                    if(next.isValid()==false) 
                        throw new ConcurrentModificationException();
                    Handle<E> onx=next.previous();
                    if(onx==null) throw new NoSuchElementException();
                    next=onx;
                }
                last=next;
                return next.content;
            }

            @Override
            public int nextIndex() {
                if(next==null)
                    return root.weight;
                else{
                    if(next.isValid()==false)
                        throw new ConcurrentModificationException();
                    return next.getIndex();
                }
            }

            @Override
            public int previousIndex() {
                return nextIndex()-1;
            }
            
            @Override
            public void remove() {
                if(last==null)
                    throw new IllegalStateException("a call to set may not follow a call to add or remove");
                if(last.isValid()==false) 
                    throw new ConcurrentModificationException();
                // After previous(), next and last are the same element, so next moves on before
                // that handle is invalidated.
                if(next==last) next=last.next();
                last.remove();
                last=null;
                }
        };
    }
    
    @Override
    public Iterator<E> iterator(){
        return listIterator(0);
    }
    
    /**The Handle represents an element of the list in a way
     * that it is easily accessible under projects like adding,
     * removing, and moving elements. 
     * <br/>
     * A handle can only refer to one element until that element is
     * deleted.
     * @param <E> 
     */
    public static class Handle<E>{
        Node<E> belong;
        E content;
        
        protected Handle(E o){ content=o; }
        
        /** 
         * @return The stored Object.
         */
        public E get(){ return content; }
        
        /** 
         * @param o The new stored Object.
         */
        public void set(E o){ content=o; }
        
        /** 
         * @return The associated list.
         */
        public TreeList<E> getList(){ return belong.belong; }
        
        /**
         * Calculates the index position of this element in the list.
         * Logarithmic in size of list.
         *
         * @return The current list index of this element.
         */
        public int getIndex(){
            return belong.getIndex();
        }
        
        /**
         * @return Whether an element is associated with this handle.
         */
        public boolean isValid(){
        if(belong!=null) return true;
        else return false;
        }
        
        /**
         * @return Next Handle in List relative to this one.
         */
        public Handle<E> next(){ return belong.next().content; }
        
        /**
         * @return Previous Handle in List relative to this one.
         */
        public Handle<E> previous(){ return belong.previous().content; }
        
        /**
         * Inserts an object directly in front of this element.
         *
         * @param o Object that is to be inserted in list.
         */
        public void add(E o){
            // minor.weight is this node's index within its own subtree, so the new element lands
            // directly in front of it; reAvlRec then carries the weight change up to the root.
            belong.add(o, belong.minor.weight);
        }
        
        /**
         * Remove the element from the list.
         */
        public void remove(){ belong.remove(); }
        
        /**
         * Move a handle to a different position in the list.
         * @param index List index where this will be positioned 
         * in front of.
         */
        public void move(int index){
            TreeList<E> tl=belong.belong;
            System.out.println(belong);
            System.out.println(belong.belong);
            if(index<0 || index>=tl.root.weight)
                throw new IndexOutOfBoundsException("For Index "+index);
                
            // The target index counts positions after this element is taken out: moving A to 2 in
            // A,B,C,D gives B,C,A,D. The bound was checked against the size before removal, so the
            // largest allowed index appends.
            belong.remove();
            tl.add(index, content);
            Handle<E> trash=tl.getHandle(index);
            // The element was re-added under a temporary handle; this handle takes over its node
            // and the temporary one is invalidated.
            belong=trash.belong;
            belong.content=this;
            trash.belong=null;
        }
    }
    
    static class Node<E>{
        TreeList<E> belong;
        Node<E> parent;
        
        Node(){}
        Node(Handle<E> c, TreeList<E> b){ setHandle(c); weight=1; belong=b; }
        
        Node<E> minor=leaf(), major=leaf();
        Handle<E> content;
        /** True for a minor son, false for a major son,
         * undefined for a root. */
        boolean minorSon;
        int height=1, weight;
        
        /**
         * Stops at the first equal element met on the way down, which need not be the lowest index
         * among equal ones. An empty subtree yields -offset-1; searching 25 in 50,40,30,20,10
         * under reverse order ends at offset 3 and returns -4.
         */
        protected int binSearch(Comparable<E> c, int offset){
            if(this==leaf) return -offset-1;
            int i=c.compareTo(content.content);
            if(i==0) return offset+minor.weight;
            else if(i<0) return minor.binSearch(c,offset);
            else return major.binSearch(c,offset+minor.weight+1);
        }
        
        protected int binSearch(E o, Comparator<E> c, int offset){
            if(this==leaf) return -offset-1;
            int i=c.compare(o,content.content);
            if(i==0) return offset+minor.weight;
            else if(i<0) return minor.binSearch(o,c,offset);
            else return major.binSearch(o,c,offset+minor.weight+1);
        }
        
        protected void setHandle(Handle<E> h){
            content=h; h.belong=this;
        }
        
        // Rotation swaps handles instead of nodes, so this node stays the subtree top.
        private void rotMinor(){
            // The in-order sequence a, b's handle, c, d's handle, e is kept: afterwards node d
            // holds b's old element with sons a and c, and node b holds d's old element with sons
            // d and e.
            final Node<E> a=this.minor;
            final Node<E> b=this;
            final Node<E> c=this.major.minor;
            final Node<E> d=major;
            final Node<E> e=major.major;
            if(d==leaf) throw new RuntimeException();
            d.minor=a; d.major=c;
            b.minor=d; b.major=e;
            Handle<E> h=b.content;
            // setHandle also updates each handle's belong field, so handles follow their elements
            // through the turn.
            b.setHandle(d.content); d.setHandle(h);
            // d is revalued first because b's height and weight include d's.
            d.reValues(); b.reValues();
        }
        
        private void rotMajor(){
            // Mirror of rotMinor: node d becomes the major son and takes b's old element, and b
            // takes d's element.
            final Node<E> a=this.major;
            final Node<E> b=this;
            final Node<E> c=this.minor.major;
            final Node<E> d=minor;
            final Node<E> e=minor.minor;
            if(d==leaf) throw new RuntimeException();
            d.major=a; d.minor=c;
            b.major=d; b.minor=e;
            Handle<E> h=b.content;
            b.setHandle(d.content); d.setHandle(h);
            d.reValues(); b.reValues();
        }
        
        /** 
        * reevaluates the height and weight parameter according
        * to sons.
        */
        private void reValues(){
            height=max(minor.height, major.height)+1;
            weight=minor.weight+major.weight+1;
            minor.minorSon=true; major.minorSon=false;
            // This also writes parent and minorSon into the shared sentinel; those fields of the
            // sentinel carry no meaning and must not be read.
            major.parent=this; minor.parent=this;
        }
        
        int getIndex(){
            // The root's index is its minor weight. Under a parent at index 5, a minor son with
            // major weight 2 sits at 5-2-1=2, and a major son with minor weight 2 sits at 5+2+1=8.
            if(parent==null) return minor.weight;
            else if(minorSon) return parent.getIndex()-major.weight-1;
            else return parent.getIndex()+minor.weight+1;
        }
        
        /** Performs reAvl from this node on up. */
        protected void reAvlRec(){
            // Walks up to the root so weights along the whole path are updated; every change
            // inside a subtree must end with this call, or size() and indexes go stale.
            Node<E> a=this;
            while(a!=null){
                a.reValues(); a.reAvl();
                a=a.parent;
            }
        }
        
        /** recreates the avl constraint at this node. */
        protected void reAvl(){
            if(minor.height>major.height+1){
                // When the inner grandson is the taller one, a single turn would still leave the
                // tree unbalanced, so that son is turned first.
                if(minor.minor.height>=minor.major.height)
                    rotMajor();
                else{
                    minor.rotMinor(); rotMajor(); }
            }else if(major.height>minor.height+1){
                if(major.major.height>=major.minor.height)
                    rotMinor();
                else{
                    major.rotMajor(); rotMinor(); }
            }
            reValues(); 
        }
        
        /** Throws an exception if the AVL-constraint is violated. */
        protected void checkAvl(){
            if(Math.abs(minor.height-major.height)>1)
                throw new RuntimeException("AVL-constraint-violation: "+this);
        }
        
        @Override
        public String toString(){
            if(this==leaf) return "";
            else return "("+minor.toString()+"<"+weight+">"+major.toString()+")";
        }
    
        /** computes the next node. */
        protected Node<E> next(){
            // Past the last element the sentinel is returned; its null content is what
            // Handle.next() passes on as the end marker the iterator uses.
            if(parent==null){
                return major==leaf()?leaf():major.first();
            }else if(minorSon){
                return major==leaf()?parent:major.first();
            }else{
                if(major!=leaf) return major.first();
                Node<E> a=this;
                while(a.parent!=null&&!a.minorSon) a=a.parent;
                return a.parent==null?leaf():a.parent;
            }
        }
        
        /** computes the previous node. */
        protected Node<E> previous(){
            if(parent==null){
                return minor==leaf()?leaf():minor.last();
            }else if(!minorSon){
                return minor==leaf()?parent:minor.last();
            }else{
                if(minor!=leaf) return minor.last();
                Node<E> a=this;
                while(a.parent!=null&&a.minorSon) a=a.parent;
                return a.parent==null?leaf():a.parent;
            }
        }
    
        @SuppressWarnings("unchecked")
        private Node<E> leaf(){ return (Node<E>) leaf; }
    
        /** For iterator: returns minimal element below this node (may be this). */
        protected Node<E> first(){
            Node<E> a=this;
            while(a.minor!=leaf) a=a.minor;
            return a;
        }
    
        /** returns maximal element below this node (may be this). */
        protected Node<E> last(){
            Node<E> a=this;
            while(a.major!=leaf) a=a.major;
            return a;
        }
        
        protected void add(E o, int index){
            // An index equal to minor.weight means just before this node, so the element goes to
            // the end of the minor subtree. Indexes are local to this subtree; the major side
            // subtracts minor.weight+1.
            if(index<=minor.weight){
                if(minor==leaf){
                    minor = new Node(new Handle(o), belong);
                    reAvlRec();
                }else{
                    minor.add(o,index);
                }
            }else{
                if(major==leaf){
                    major = new Node(new Handle(o), belong);
                    reAvlRec();
                }else{
                    major.add(o, index-minor.weight-1);
                }
            }
        }
        
        /** Returns the handle at the index within this subtree. */
        protected Handle<E> get(int index){
            // The index is relative to this subtree and must lie from 0 to weight-1.
            if(index<minor.weight)
                return minor.get(index);
            else if(index==minor.weight)
                return content;
            else
                return major.get(index-minor.weight-1);
        }
        
        /** Remove element from tree.*/
        protected E remove(int index){
            if(this==leaf) throw new IndexOutOfBoundsException("For Index: "+index);
            if(index<minor.weight) return minor.remove(index);
            else if(index==minor.weight) return remove();
            else return major.remove(index-minor.weight-1);
        }
        
        /** Removes the element of this node from the tree and
         * invalidates its handle.
         */
        protected E remove(){
            content.belong=null;
            E r=content.content;
            // A node without sons is cut from its parent, or empties the list when it is the root.
            if(weight==1){
                if(parent!=null){
                    if(minorSon)
                        parent.minor=leaf();
                    else
                        parent.major=leaf();
                    parent.reAvlRec();
                }else{
                    belong.root=leaf();
                }
            }else if(major==leaf){
                // With no major son the AVL rule leaves the minor son a single node, so its handle
                // is lifted into this node and its empty sons are taken over.
                content=minor.content; content.belong=this;
                major=minor.major; minor=minor.minor;
                reAvlRec();
            }else{
                // With two sons, the in-order successor's handle moves into this node and the
                // successor's node is removed instead, so the handles of other elements stay valid
                // while nodes change under them.
                Node<E> f=major.first();
                setHandle(f.content);
                major.remove(0);
                // major.remove(0) cleared the belong field of the successor's handle, which now
                // sits in this node, so it is attached here again.
                content.belong=this;
            }
            return r;
        }
        
        protected void invalidateRec(){
            content.belong=null;
            if(minor!=leaf) minor.invalidateRec();
            if(major!=leaf) major.invalidateRec();
        }
    }
    
    private static int max(int a, int b){
        if(a>b) return a; else return b;
    }
    
    /**
     * Returns a string representation of the tree-like structure of
     * this list.
     * @return 
     */
    public String struct(){
        return root.toString();
    }
    
    public static void test(){
        try{
        TreeList<String> t=new TreeList<>();
        for(int i=0; i<10;i++){ 
            t.add(""+i);
            System.out.println(t);
        }
        
        t.add(0, "a");
        System.out.println(t);
        
        t.add(5, "b");
        System.out.println(t);
        
        t.add(t.size(), "c");
        System.out.println(t);
        
        t.remove("4");
        System.out.println(t);
        
        t.remove(4);
        System.out.println(t);
        
        t.remove(0);
        System.out.println(t);
        
        t.remove(t.size()-1);
        System.out.println(t);
        
        ListIterator<String> li=t.listIterator(2);
        System.out.println("next: "+li.next());
        System.out.println("next: "+li.next());
        li.remove();
        System.out.println("remove: "+t);
        System.out.println("next: "+li.next());
        System.out.println("next: "+li.next());
        System.out.println("prev: "+li.previous());
        System.out.println("prev: "+li.previous());
        System.out.println("next: "+li.next());
        System.out.println("next: "+li.next());
        System.out.println("next: "+li.next());
        System.out.println("prev: "+li.previous());
        System.out.println("prev: "+li.previous());
        li.remove();
        System.out.println("remove: "+t);
        System.out.println("next: "+li.next());
        li.add("X");
        System.out.println("add: "+t);
        li.add("Y");
        System.out.println("add: "+t);
        System.out.println("next: "+li.next());
        System.out.println("hasNext: "+li.hasNext());
        System.out.println("nextIndex: "+li.nextIndex());
        System.out.println("next: "+li.next());
        System.out.println("hasNext: "+li.hasNext());
        System.out.println("hasPrevious: "+li.hasPrevious());
        System.out.println("nextIndex: "+li.nextIndex());
        System.out.println("prev: "+li.previous());
        System.out.println("prev: "+li.previous());
        System.out.println("prev: "+li.previous());
        System.out.println("prev: "+li.previous());
        System.out.println("prev: "+li.previous());
        System.out.println("prev: "+li.previous());
        System.out.println("prev: "+li.previous());
        System.out.println("prev: "+li.previous());
        System.out.println("hasNext: "+li.hasNext());
        System.out.println("hasPrevious: "+li.hasPrevious());
        System.out.println("nextIndex: "+li.nextIndex());
        System.out.println("prev: "+li.previous());
        System.out.println("hasNext: "+li.hasNext());
        System.out.println("hasPrevious: "+li.hasPrevious());
        System.out.println("nextIndex: "+li.nextIndex());
        
        t.clear(); t.add("50"); t.add("40"); t.add("30"); t.add("20"); t.add("10");
        System.out.println(t);
        System.out.println(t.binSearch("05",Collections.reverseOrder()));
        System.out.println(t.binSearch("10",Collections.reverseOrder()));
        System.out.println(t.binSearch("15",Collections.reverseOrder()));
        System.out.println(t.binSearch("20",Collections.reverseOrder()));
        System.out.println(t.binSearch("25",Collections.reverseOrder()));
        System.out.println(t.binSearch("30",Collections.reverseOrder()));
        System.out.println(t.binSearch("35",Collections.reverseOrder()));
        System.out.println(t.binSearch("40",Collections.reverseOrder()));
        System.out.println(t.binSearch("45",Collections.reverseOrder()));
        System.out.println(t.binSearch("50",Collections.reverseOrder()));
        System.out.println(t.binSearch("55",Collections.reverseOrder()));
        
        
        }catch(Exception x){
            x.printStackTrace();
        }
    }

    @Override
    public Spliterator<E> spliterator() {
        return null;
    }
}
