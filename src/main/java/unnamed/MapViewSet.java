/*
 * Presents a MapCollections table as a Set in one of two modes chosen by the mode byte: 0 views
 * key-value entries, and any other value views the keys alone. Each operation switches on mode and
 * reads or changes the shared table through map.map, so changes made through the view land in the
 * backing table. Bulk operations detect a change by comparing the table size before and after. add
 * throws in every mode, and several other operations throw in entry mode.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapViewSet implements Set {
 public final MapCollections map;
 public final byte mode;
 public MapViewSet(MapCollections obj, byte l){
  this.mode=l;
  this.map=obj;
 }

 @Override
 public final boolean addAll(Collection collection){
  switch(mode){
   case 0:
   HashIndexMap hmap=map.map;
   int size=hmap.size;

  Iterator iterator=collection.iterator();
  while(iterator.hasNext()){
   Map.Entry entry=(Map.Entry)iterator.next();
   hmap.put(entry.getKey(), entry.getValue());
  }
  // Only a size change counts, so entries whose keys were already present leave the size unchanged
  // and yield false even if put stored new values.
  boolean bl=size!=hmap.size;
  return bl;
   default:
   throw new UnsupportedOperationException();
  }
 }

 @Override
 public final boolean add(Object argument1){
  switch(mode){
   case 0:
  Map.Entry mapEntry=(Map.Entry)argument1;
  // Adding is refused in entry mode too; the cast only means a non-entry argument fails with
  // ClassCastException first.
  throw new UnsupportedOperationException();
   default:
   throw new UnsupportedOperationException();
  }
 }

 @Override
 public final void clear(){
  switch(mode)
  {
   case 0:
   map.map.clear();
   break;
   default:
   map.map.clear();
   break;
  }
 }

 @Override
 public final boolean equals(Object object){
  switch(mode){
   case 0:
   return MapCollections.setEquals(this, object);
   default:
   return MapCollections.setEquals(this, object);
  }
 }

 @Override
 public final int hashCode(){
  switch(this.mode){
   case 0:{
   // Entry mode sums each entry's key-hash XOR value-hash, the Set hash over Map.Entry hashes;
   // e.g. key hash 5 and value hash 3 add 6.
   int hashCode=0,i=map.map.size-1;
   while(i>=0){
    Object key=map.elementAt(i, 0);
    Object val=map.elementAt(i, 1);
    hashCode+=((key==null)?0:key.hashCode())^((val==null)?0:val.hashCode());
    --i;
   }
   return hashCode;}
   default:
   // Key mode sums the keys' hashes, with a null key adding 0.
   int hashCode=0,i=map.map.size-1;
   while(i>=0){
    Object obj=map.elementAt(i, 0);
    hashCode+=(obj==null)?0:obj.hashCode();
    --i;
   }
   return hashCode;
  }
 }

 @Override
 public final boolean isEmpty(){
  switch(mode){
   case 0:
   return map.map.size==0;
   default:
   return map.map.size==0;
  }
 }

 @Override
 public final Iterator iterator(){
  switch(mode){
   case 0:
   return new MapEntryIterator(map);
   default:
   return new ItemIterator(map, (byte)0);
  }
 }

 @Override
 public final boolean containsAll(Collection collection){
  boolean val=true;
  switch(mode){
   case 0:
   Iterator iterator=collection.iterator();
   // An empty collection leaves val true, so the result is true; the first element not contained
   // ends the scan with false.
   while(true){
    val=true;
    if(!iterator.hasNext())
     break;
    if(!this.contains(iterator.next())){
     val=false;
     break;
    }
   }
   return val;
   default:
   HashIndexMap hmap=map.map;
   Iterator<?> iterator1=collection.iterator();
   while(iterator1.hasNext()){
    if(!hmap.containsKey(iterator1.next())){
     val=false;
     break;
    }
   }
   return val;
  }
 }

 @Override
 public final boolean contains(Object obj){
  switch(mode){
   case 0:
   boolean val=false;
   if(obj instanceof Map.Entry){
    Map.Entry entry=(Map.Entry)obj;
    Object key=entry.getKey();
    // The key is looked up first and its stored value then compared null-safely; a negative index
    // means the key is absent, and a non-entry argument is never contained.
    int index=this.map.map.indexOfKey(key);
    if(index>=0){
     Object val2=this.map.elementAt(index, 1);
     Object val3=entry.getValue();
     val=val2==val3||val2!=null&&val2.equals(val3)?true:false;
    }
   }
   return val;
   default:
   return map.map.indexOfKey(obj)<0?false:true;
  }
 }

 @Override
 public final boolean retainAll(Collection collection){
  switch(mode){
   case 0:
   throw new UnsupportedOperationException();
   default:
   HashIndexMap hmap=map.map;
   int size=hmap.size;
   // Keys are dropped through the key set's iterator during the walk, and the result again rests
   // on the size change.
   Iterator iterator=hmap.keySet().iterator();
   while(iterator.hasNext())
    if(!collection.contains(iterator.next()))
     iterator.remove();
   return size!=hmap.size;
  }
 }

 @Override
 public final boolean removeAll(Collection collection){
  switch(mode){
   case 0:
   throw new UnsupportedOperationException();
   default:
   HashIndexMap hmap=map.map;
   int size=hmap.size;
   Iterator iterator=collection.iterator();
   while(iterator.hasNext())
    hmap.remove(iterator.next());
   return size!=hmap.size;
  }
 }

 @Override
 public final boolean remove(Object object){
  switch(mode){
   case 0:
   throw new UnsupportedOperationException();
   default:
   // Only key mode removes: the key's slot index is found, then that position is removed.
   int index=map.map.indexOfKey(object);
   if(index>=0){
    map.removeAt(index);
    return true;
   }
   return false;
  }
 }

 @Override
 public final Object[] toArray(){
  int index,index2;
  switch(mode){
   case 0:
   throw new UnsupportedOperationException();
   default:
   MapCollections mapCollections=map;
   int size=mapCollections.map.size;
   Object[] objArr=new Object[size];
   index2=0;
   index=size;

  // Copies keys in slot order 0 to size-1 into an array sized to the table.
  while(index2<index){
   objArr[index2]=mapCollections.elementAt(index2, (byte)0);
   ++index2;
  }
  return objArr;
  }
 }

 @Override
 public final int size(){
  switch(mode)
  {case 0:
    MapCollections mapCollections=map;
    int size=mapCollections.map.size;
    return size;
   default:
    return map.map.size;
  }
 }

 @Override
 public final Object[] toArray(Object[] objArr){
  switch(mode){
   case 0:
   throw new UnsupportedOperationException();

   default:
   // Filling a caller's array is delegated to toArrayImpl with byte 0.
   return map.toArrayImpl(objArr, (byte)0);
  }
 }
}
