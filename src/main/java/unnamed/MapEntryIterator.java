/*
 * Walks a MapCollections table by position, and next returns the iterator itself to serve as the
 * current Map.Entry. next moves index forward and sets valid, while remove clears it. The getKey,
 * getValue, setValue, equals and hashCode methods read the slot at index and throw unless valid is
 * set. The end bound last comes from the table size at construction and only remove lowers it.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MapEntryIterator implements Iterator, Map.Entry {
  public final MapCollections map;
  public boolean valid;
  /**
   * Position of the final entry to visit; only remove changes it, so entries added after
   * construction are not reached.
   */
  public int last;
  public int index;

 public MapEntryIterator(MapCollections obj){
  map=obj;
  valid=false;
  last=map.map.size-1;
  index=-1;
 }

 @Override
 public final boolean equals(Object object){
  Object obj6=object;
  if(!valid)
   throw new IllegalStateException("This container does not support retaining Map.Entry objects");

  boolean ret=false;
  if(!(obj6 instanceof Map.Entry))
   return ret;
  Map.Entry entry=(Map.Entry)obj6;
  Object key=entry.getKey();
  Object key2=map.elementAt(index, 0);

  // Two null keys count as equal; otherwise the argument's key decides through equals.
  boolean keyEqual=(key==key2||key!=null&&key.equals(key2));
  ret=keyEqual;
  if(keyEqual){
   Object val=entry.getValue();
   Object val2=map.elementAt(index, 1);
   ret=val==val2||val!=null&&val.equals(val2);
  }
  return ret;
 }

 @Override
 public final Object getKey(){
  if(!valid){
   throw new IllegalStateException("This container does not support retaining Map.Entry objects");
  }
  return map.elementAt(index, 0);
 }

 @Override
 public final Object getValue(){
  if(!valid)
   throw new IllegalStateException("This container does not support retaining Map.Entry objects");
  return map.elementAt(index, 1);
 }

 @Override
 public final boolean hasNext(){
  return index<last;
 }

 @Override
 public final int hashCode(){
  if(!valid)
   throw new IllegalStateException("This container does not support retaining Map.Entry objects");
  Object key=map.elementAt(index, 0);
  Object val=map.elementAt(this.index, 1);
  // Follows the Map.Entry hash rule: key hash XOR value hash, with a null side counting as 0.
  return (key==null?0:key.hashCode())^(val==null?0:val.hashCode());
 }

 @Override
 public final Object next(){
  if(!hasNext()){
   throw new NoSuchElementException();
  }
  ++index;
  valid=true;
  return this;
 }

 @Override
 public final void remove(){
  if(!valid)
   throw new IllegalStateException();
  map.removeAt(index);
  // Stepping index and last back together keeps the remaining count right: with 3 entries (last
  // 2), removing at index 0 leaves index -1 and last 1, so two more next calls follow.
  --index;
  --last;
  // Clearing valid makes a second remove, or any entry access, throw until next is called again.
  valid=false;
 }

 @Override
 public final Object setValue(Object obj){
  if(!valid)
   throw new IllegalStateException("This container does not support retaining Map.Entry objects");
  // keys and values are interleaved, so the value sits right after its key
  int index=(this.index<<1)+1;
  Object[] objArr=map.map.table;
  Object old=objArr[index];
  objArr[index]=obj;
  return old;
 }

 @Override
 public final String toString(){
  return getKey()+"="+getValue();
 }
}
