package aist.caad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Functiosom implements CpxValued
{
 static final Set<Functiosom> emptySet = new HashSet<Functiosom>();
 HashMap<Functiosom,int[]> depends = new HashMap<Functiosom,int[]>();
 HashMap<Functiosom,int[]> referenced = new HashMap<Functiosom,int[]>();
 Set<Functiosom> depends_keyset = depends.keySet();
 ArrayList<Functiosom> dependers = new ArrayList<Functiosom>();
 HashSet<Functiosom> indirectDependers = new HashSet<Functiosom>();
 ArrayList<Functiosom> used = new ArrayList<Functiosom>();
 ArrayList<Object> code = new ArrayList<Object>();
 Function func;
 CpxVar output = new CpxVar();
 ImageNet belong;
 boolean blocked;
 int valueOcc = 0, opOcc = 0;
 int constant;
 boolean isUsed;

 /**
  * Zero function constructor
  */
 public Functiosom(ImageNet in, boolean dummy)
 {
  // belong must be set before changeDependencyNorec(), which calls bubbleUp() on it.
  belong = in;
  belong.addConstant(this);
  // Null code marks this as the zero function. functionString() and hashCode2() then fall back to
  // output.
  code=null; 
  changeDependencyNorec(this,1);
  constant=1;
 }
 
 /**
  * Constant function constructor
  */
 public Functiosom(ImageNet in, int dummy)
 {
  belong = in;
  // This function is neither registered with addConstant nor with addNonConstant, and its code
  // stays empty.
  changeDependencyNorec(this,1);
 }
  
 /**
  * Variable x constructor
  */
 public Functiosom(ImageNet in)
 {this(in, in.getRandomNotInSet(null,emptySet));}

 /**
  * Generate a passthrough function around another function (usually a
  * variable or constant)
  *
  * @param head Any CpxValued, usually a Functiosom.
  */
 public Functiosom(ImageNet in, CpxValued head)
 {
  belong = in;
  belong.addNonConstant(this);
  Functiosom f = (Functiosom)head;
  // init() must run before addRef(). It creates our self-dependency, which puts us into our own
  // indirectDependers, and addUsed() propagates through that set.
  init();
  addRef(f);
  code.add(f);
 }
 
 /**
  * Copy constructor
  *
  * @param other The Functiosom to copy
  * @param indexOffset How much the index of all Functiosoms referenced in the
  * new one should be offset compared to the original one
  */
 public Functiosom(ImageNet in, Functiosom other, int indexOffset)
 {
  belong = in;
  belong.addNonConstant(this);
  valueOcc = other.valueOcc;
  opOcc = other.opOcc;
  code.ensureCapacity(other.code.size());
    
  // References are mapped by their index in other.belong plus indexOffset. Every other entry is
  // copied as it is.
  for (int i=0; i<other.code.size(); i++)
   {
    Object o = other.code.get(i);
    
    if (o instanceof Functiosom)
     code.add(belong.forIndex(other.belong.index((Functiosom)o)+indexOffset));
    else
     code.add(o);
   }
  
  init();
 }


 void init()
 {
  changeDependencyNorec(this, 1);
  compile(belong.vars);
 }


 // ----------------------------------------------------------------------
 // Administrative functions
 // ----------------------------------------------------------------------
 
 public void compile(VarSpace vars)
 {func =new Function(vars, functionString(), true);}

 public void forgetCompiled()
 {func = null;}

 public void calculate()
 {func.calculate(output);}

 public void calculateCpxVars()
 {func.calculateCpxVars(output);}

 public int getMaxUsedIndex()
 {
  // Returns -1 when nothing is used.
  int max=-1;

  for (int i=0; i<used.size(); i++)
   {
    Functiosom f = used.get(i);
    int x = belong.index(f);
    
    if (x>max)
     max=x;
   }

  return max;
 }

 /**
  * adjusts 'depends' hashtable
  */
 void changeDependencyNorec(Functiosom f, int times)
 {
  int[] d = depends.get(f);

  if (d==null)
   {
    depends.put(f,d=new int[]{times});
    f.indirectDependers.add(this);
   }
  else
   d[0] += times;

  // A fresh entry created with times <= 0 is removed again at once. The map never holds counts of
  // zero or below.
  if (d[0]<=0)
   {
    depends.remove(f);
    f.indirectDependers.remove(this);
   }

  belong.bubbleUp(this);
 }

 /**
  * how often we depend on f
  */
 int howOftenDependsOn(Functiosom f)
 {
  int[] r = depends.get(f);

  if (r==null)
   return 0;
  
  return r[0];
 }

 /**
  * propagate a change of the dependency on Functiosom f to all functions
  * depending on us, to correctly adjust their 'depends' hashtables
  *
  * @param f a Functiosom whose dependency count is changing
  * @param times by how much the dependency on 'f' changes
  *
  * Called from addUsed() or removeUsed(), when some Function uses or
  * stops using f
  */
 void changeDependency(Functiosom f, int times)
 {
  for (Iterator<Functiosom> i=indirectDependers.iterator(); i.hasNext();)
   {
    Functiosom g=i.next();
    // Each g reaches us by howOftenDependsOn(this) paths, so its count on f moves by that many
    // times "times". Our own self-entry of 1 makes this loop update us too.
    g.changeDependencyNorec(f, times*g.howOftenDependsOn(this));
   }
 }

 /**
  * starts using f
  */
 void addUsed(Functiosom f)
 {
  if (used.contains(f))
   return;
  
  // f.depends always holds f itself, so this check also rejects using ourselves, not only longer
  // cycles.
  if (f.depends.containsKey(this))
   {
    System.err.println("Cycle dependency when "+this+" tried to use "+f);
    throw(new RuntimeException("Cycle dependency!"));
   }
  
  used.add(f);
  f.dependers.add(this);
  
  // f's depends includes f itself at count 1. Example: if B depends on {B:1, C:1} and A already
  // uses C directly, then A using B gives A {A:1, B:1, C:2}. Counts are paths, not occurrences in
  // code.
  for (Iterator<Functiosom> i=f.depends_keyset.iterator(); i.hasNext();)
   {
    Functiosom g;
    changeDependency(g=i.next(), f.howOftenDependsOn(g));
   }
 }

 /**
  * stops using f
  */
 void removeUsed(Functiosom f)
 {
  if (!used.contains(f))
   return;
  
  used.remove(f);
  f.removeDepender(this);

  for (Iterator<Functiosom> i=f.depends_keyset.iterator(); i.hasNext();)
   {
    Functiosom g;
    changeDependency(g=i.next(), -f.howOftenDependsOn(g));
   }
 }

 void removeDepender(Functiosom f)
 {
  dependers.remove(f);

  // A blocked function tries to remove itself once its dependers are gone.
  if (blocked)
   killYouIfYouCan(false);
 }
 
 /**
  * if nobody is using this Functiosom any more, remove it from the world.
  * Also stop using all other Functions.
  * 
  * With force=true, recursively remove the respective dependers of
  * this function (so, all functions using this function), and then itself
  */
 void killYouIfYouCan(boolean force)
 {
  //we get here, if something tried to kill us, and belong is already null
  if (belong==null)
   return;
  
  //nobody uses us any more, and we are not the z function
  if ((dependers.size()==0) && this!=belong.zFunc)
   {   
    System.out.println("Now killing "+this);
    
    // Walks backwards because removeUsed() deletes from used.
    for (int i=used.size()-1; i>=0; i--)
     {
      removeUsed(used.get(i));
     }
    
    // belong = null below marks this as removed. A later kill attempt returns early.
    code=null;
    belong.removeFunctiosom(this);
	 belong = null;
   }
  else
   {
    if (force)
     {
      // Each killed depender stops using us and so leaves this list. That is why the loop always
      // reads index 0 instead of advancing.
      while (dependers.size()>0)
       {
        dependers.get(0).killYouIfYouCan(true);
       }

      killYouIfYouCan(false);
     }
    
    //else, we're already done because we're still in use.
   }
 }

 void addRef(Functiosom f)
 {
  int[] d = referenced.get(f);
  
  if (d==null)
   {
    referenced.put(f,d=new int[]{1});
    addUsed(f);
   }
  else
   d[0]++;
  
  valueOcc++;
 }

 void removeRef(Functiosom fx)
 {
  // fx must currently be referenced. The reference drops from used only when its last occurrence
  // goes.
  int[] d = referenced.get(fx);

  d[0]--;
  
  if (d[0]==0)
   {
    referenced.remove(fx);
    removeUsed(fx);
   }
  
  valueOcc--;
 }

 public void m_changeRef()
 {
  // pos lies in [0, valueOcc). It selects the pos-th value entry, counting the head.
  int pos = (int)(Math.random()*valueOcc);

  for (int i=0; i<code.size(); i++)
   if (code.get(i) instanceof CpxValued)
    {
     if (pos==0)
      {
       removeRef((Functiosom)code.get(i));
       // The replacement is drawn from outside indirectDependers, that is, from functions that do
       // not depend on us. Otherwise addUsed() would throw on a cycle.
       Functiosom neu = belong.getRandomNotInSet(this, indirectDependers);
       addRef(neu);
       code.set(i, neu);
       return;
      }
     else
      pos--;
    }
 }

 public void m_addOperator()
 {
  // nr lies in [0, opOcc]. The value opOcc means append at the end.
  int nr = (int)(Math.random()*(opOcc+1));
  int pos;
  
  //if we get opOcc, append at the end, otherwise insert *before* the selected operator
  
  if (nr==opOcc)
   pos = code.size();
  else
   {
    // The search starts at 1 because index 0 holds the head value, never an operator.
    for (pos = 1; pos<code.size(); pos++)
     if (code.get(pos) instanceof String)
      {
       if (nr==0)
        break;

       nr--;
      }
   }
  
  String operator = belong.breed.getRandomOperator();
  int arity = Function.arityOf(operator);
  
  code.add(pos++, operator);
  opOcc++;

  for (int i=0; i<arity; i++)
   {
    Functiosom neu = belong.getRandomNotInSet(this, indirectDependers);
    code.add(pos++, neu);
    addRef(neu);
   }
 }

 public void m_removeOperator()
 {
  //nothing to remove without operators
  if (opOcc==0)
   return;

  int nr = (int)(Math.random()*opOcc);
  int pos;

  for (pos = 1; pos<code.size(); pos++)
   if (code.get(pos) instanceof String)
    {
     if (nr==0)
      break;
     
     nr--;
    }

  code.remove(pos);
  opOcc--;
  
  // The operator's operands are the value entries directly after it. They are removed up to the
  // next operator or the end.
  while (code.size()>pos)
   {
    if (!(code.get(pos) instanceof CpxValued))
     break;
    
    removeRef((Functiosom)code.get(pos));
    code.remove(pos);
   }
 }

 /**
  * move the code up to a randomly chosen operator into a new function,
  * which then becomes our head
  */
 public Functiosom m_split()
 {
  int pos;
  
  if (opOcc==0)
   pos=1;
  else
   {
    int nr = (int)(Math.random()*opOcc);
    
    for (pos = 1; pos<code.size(); pos++)
     if (code.get(pos) instanceof String)
      {
       if (nr==0)
        break;
       
       nr--;
      }
   }
  
  Functiosom neu = new Functiosom(belong, (Functiosom)code.get(0));
  
  // Everything from the head up to the chosen operator is moved into neu. neu takes its references
  // before we drop ours, so their dependers never fall to zero in between.
  for (int i=1; i<pos; i++)
   {
    Object o = code.get(i);
    neu.code.add(o);
    
    if (o instanceof String)
     neu.opOcc++;
    else
     neu.addRef((Functiosom)o);
   }
  
  // Entries are removed from the back so the lower indices stay valid. Index 0 is the head, a
  // Functiosom, so it releases a reference.
  for (int i=pos-1; i>=0; i--)
   {
    Object o = code.get(i);
    
    
    code.remove(i);
    
    if (o instanceof String)
     opOcc--;
    else
     removeRef((Functiosom)o);
   }
  
  // The head's entry was removed above. neu now takes that place.
  code.add(0, neu);
  addRef(neu);

  return neu;
 }

 /**
  * create a copy of this function and let the dependers randomly use
  * the copy instead of us
  */
 public Functiosom m_double()
 {
  Functiosom neu = new Functiosom(belong, (Functiosom)code.get(0));

  for (int i=1; i<code.size(); i++)
   {
    Object o = code.get(i);
    neu.code.add(o);
    
    if (o instanceof String)
     neu.opOcc++;
    else
     neu.addRef((Functiosom)o);
   }

  // splitRefs() can end in removeDepender(), which shrinks dependers, so the loop iterates over a
  // copy.
  ArrayList<Functiosom> depClone = new ArrayList<Functiosom>(dependers);

  for (int i=0; i<depClone.size(); i++)
   depClone.get(i).splitRefs(this, neu);

  return neu;
 }
 
 /**
  * replace all references to us in depending functions with a randomly
  * chosen depender that depends on none of our other dependers.
  */
 public void m_substitute()
 {
  //look for dependers that depend on none of our other dependers
  
  ArrayList<Functiosom> minimal = new ArrayList<Functiosom>();

  for (Iterator<Functiosom> i = dependers.iterator(); i.hasNext(); )
   {
    Functiosom next = i.next();
    
    HashSet<Functiosom> set = new HashSet<Functiosom>(next.depends_keyset);
    set.retainAll(dependers);
    set.remove(next);

    if (set.isEmpty())
     minimal.add(next);
   }

  if (minimal.size()==0)
   return;
  
  int index = (int)(Math.random()*minimal.size());

  Functiosom substitute = minimal.get(index);
  
  giveReferencesTo(substitute);
 }

 /**
  * if this function is only a redirection to another function, give all
  * references to that function and throw away ourself.
  */
 public void reduceRedirection()
 {
  if (code.size()==1)
   {
    Functiosom head = (Functiosom)code.get(0);
    giveReferencesTo(head);
    killYouIfYouCan(true);
   }
 }
 
 /**
  * Determine, if this is a functional redirection, and return true or false.
  */
 public boolean isRedirection()
 {
  if (code != null && code.size()==1 )
   return true;
  
  return false;
 }

 /**
  * Follow the redirection chain to the function that actually produces
  * the value.
  */
 public Functiosom getValueOrigin()
 {
  if (code!=null && code.size()==1)
   return ((Functiosom)code.get(0)).getValueOrigin();
  
  return this;
 }

 /**
  * Give all references to us to a different function.  The intended use
  * is to re-use the function in the target, and afterwards remove it.
  */
 public void giveReferencesTo(Functiosom succ)
 {
  // changeRefs() can shrink dependers, so the loop iterates over a copy.
  ArrayList<Functiosom> depClone = new ArrayList<Functiosom>(dependers);
  
  for (int i=0; i<depClone.size(); i++)
   depClone.get(i).changeRefs(this, succ);
 }
 
 /**
  * Walk through the code and split some references to the function alt to neu
  */
 public void splitRefs(Functiosom alt, Functiosom neu)
 {
  for (int i=0; i<code.size(); i++)
   {
    // Each occurrence is redirected independently with probability 0.5. None, some or all may
    // move.
    if (code.get(i)==alt && Math.random()>0.5)
     {
      removeRef(alt);
      addRef(neu);
      code.set(i, neu);
     }
   }
 }
 
 /**
  * Walk through the code and change all references to the function alt to neu
  */
 public void changeRefs(Functiosom alt, Functiosom neu)
 {
  // A function cannot reference itself. addUsed() would throw on that cycle.
  if (this==neu)
   return;
  
  for (int i=0; i<code.size(); i++)
   if (code.get(i)==alt)
    {
     removeRef(alt);
     addRef(neu);
     code.set(i, neu);
    }
 }

 /**
  * Determine if we and the functions referenced by us are constant
  * or not.  1 means constant, -1 means non-constant, 0 means not yet
  * determined.
  */
 public void calcConstant()
 {
  // This is memoized: 0 means not yet known. A function with no references resolves to 1.
  if (constant==0)
   {
    int const_=1;
  
    for (Iterator<Functiosom> i = referenced.keySet().iterator(); i.hasNext(); )
     {
      Functiosom f = i.next();
   
      f.calcConstant();
      if (f.constant==-1)
       {
        const_ = -1;
        break;
       }
     }
  
    constant=const_;
   }
 }

 public void setUsed()
 {
  // The guard stops shared sub-functions from being visited twice.
  if (isUsed)
   return;
  
  isUsed=true;
  for (Iterator<Functiosom> i = referenced.keySet().iterator(); i.hasNext(); )
   {
    Functiosom f = i.next();
    f.setUsed();
   }
 }

 public int getMinVersion()
 {
  // The result never goes below 131072. It takes the largest per-operator value above that.
  int r=65536*2;
  
  for (int i=0; i<code.size(); i++)
   {
    Object c=code.get(i);
    
    if (c instanceof String)
     {
      int t = Function.getMinVersion((String)c);
      if (t>r) r=t;
     }
   }
  
  return r;
 }
 
 // ----------------------------------------------------------------------
 // CpxValued interface
 // ----------------------------------------------------------------------

 public double getImag()
 {return output.im;}

 public double getReal()
 {return output.re;}
 
 
 // ----------------------------------------------------------------------
 // Correlates
 // ----------------------------------------------------------------------
 
 public String toString()
 {return belong.getName(this);}

 public String functionString()
 {
  if (code==null)
   return output.toString();
  
  StringBuffer sb = new StringBuffer();

  // Tokens are separated by spaces and followed by a trailing space.
  for (int i=0; i<code.size(); i++)
   sb.append(code.get(i)).append(' ');
  
  return sb.toString();
 }

 public String dependsString()
 {
  StringBuffer sb = new StringBuffer();

  for (Iterator<Functiosom> i = depends_keyset.iterator(); i.hasNext(); )
   {
    Object key = i.next();
    sb.append('[').append(key).append(':').append(depends.get(key)[0]).append(']');
   }
  
  return sb.toString();
 }

 public String referencedString()
 {
  StringBuffer sb = new StringBuffer();

  for (Iterator<Functiosom> i = referenced.keySet().iterator(); i.hasNext(); )
   {
    Object key = i.next();
    sb.append('[').append(key).append(':').append(referenced.get(key)[0]).append(']');
   }
  
  return sb.toString();
 }

 public int hashCode2()
 {
  // zFunc always hashes to 1 and is not expanded further.
  if (belong!=null && this==belong.zFunc)
   return 1;

  if (code==null)
   return output.hashCode();

  int modul=4654117, r=0;

  for (int i=0; i<code.size(); i++)
   {
    Object n=code.get(i);
    int hash;
     
    if (n instanceof Functiosom)
     hash = ((Functiosom)n).hashCode2();
    else
     hash = n.hashCode();
    
    // Each hash is weighted by its position. Example: code [F, "+", G] with hashes h0, h1, h2
    // gives (h1 + 2*h2) mod 4654117 when no term overflows.
    r = (r+(hash*i)%modul)%modul;
   }
  
  return r;
 }
}
