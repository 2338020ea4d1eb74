/*
 * Holds the player's pet slots, indexed so that a Pet's rank equals its slot. load fills the slots
 * from a stream and then reads a 30-byte bonus table. describeBonus combines that table with a
 * second pet's attributes, using getAttribute. The swap, add and remove methods keep rank in step
 * with the slot. isCompatible checks the session's first pet's five stats against their limits.
 * drawPetImage loads sprite resources on demand before drawing.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetBag 
{
	private String[] texts = 
	{
		"等级:",
		"随身宠物不全，没有搭配效果"
	};
	private String[] paths=new String[]
	{
		"/petEgg.png",//0
		"/panel4.png",//1
		"/",".pkg",".png",".fdat",".mdat",".pdat"
	};
	/**
	 * Base index into GameTexts.homeTexts. describeBonus reads its five labels at textBase + 8
	 * through textBase + 12.
	 */
	private short textBase;
	private Attachment pet[];
	/**
	 * Six rows of five bytes. The row is p.level and the column is the attribute index used by
	 * getAttribute.
	 */
	private byte[] bonusTable;
	public int length;
	private Image imgEgg;
	/**
	 * Filled by describeBonus with one value per attribute column, and 0 where the table entry is
	 * 0.
	 */
	public int[] bonusValues;
	public PetBag(int length)
	{
		this.length=length;
		// The backing array is a Pet[] until resize, so storing a non-Pet Attachment here throws
		// ArrayStoreException.
		pet=new Pet[length];
		textBase=GameTexts.getCountOffset((byte)7);
		try
		{
			imgEgg=  Util.loadImage(paths[0]);
		}
		catch (Exception e)
		{
		}
	}
	public final void drawEgg(Graphics g, int x, int y, byte egg)
	{
		// The source offset grows by 16 for each egg value, so egg picks a different region of
		// imgEgg.
		Util.drawImageRegion(g, imgEgg, 0+2+x, 0+y, 0+16*egg, 0,16, 20, 20);
	}
	public static void drawPetImage(Graphics g, int x, int y, int npcid, boolean flip)
		{
			// npcid keeps the resource set in its thousands and the entry in the rest. For
			// example, 3011 gives set 2 and entry 10. All four resource arrays for the set are
			// loaded when any of them is missing.
			byte id = (byte) (npcid / 1000 - 1);
			if ((GameTexts.pngImages[id] == null) || (GameTexts.mdatData[id] == null)
					|| (GameTexts.fdatData[id] == null) || (GameTexts.pdatData[id] == null)) {
				GameTexts.loadResources(id);
			}
			int i = npcid % 1000 - 1;
			// The frame drawn is fdatData at the index stored in mdatData[id][i*3][0].
			Util.drawSprite(g,GameTexts.pngImages[id],GameTexts.fdatData[id][GameTexts.mdatData[id][i * 3][0]],GameTexts.pdatData[id], 30 + x, 48 + y, 0, flip);
		}
	public final void load(DataInputStream dis)
	{
		byte count;
		try {
			// Every Pet is read from the stream, even those not stored, so the bonus table that
			// follows stays aligned. A Pet is stored only when its rank is a valid slot.
			count = dis.readByte();//宠物的数量
		
			for(int j=0;j <count;j++){
				Pet p=new Pet(dis);
				if (p.rank >= 0 && p.rank < pet.length) {
					pet[p.rank]=p;
				}
			}
			bonusTable=new byte[6*5];
			for(int j=0;j<bonusTable.length;j++){
				bonusTable[j]=dis.readByte();
			}
		}
		 catch (Exception e) {
			// On failure the bag keeps whatever was read, and bonusTable may be null or only partly
			// filled.
			e.printStackTrace();
		}
	}
	/**
	 * Builds the text for the pairing bonus between two pets and fills bonusValues with the per-column
	 * values. Returns texts[1] when either pet is null.
	 */
	public final String describeBonus(Pet pet, Pet p)
	{
	if (pet!=null&&p!=null) {
		String buff="";
		if (pet!=null&&p!=null) {
			int reduction;
			byte count=0;
			// p.level must be between 0 and 5, bonusTable must be loaded, and p.speed must be
			// non-zero.
			byte row=p.level;
			if (bonusValues==null) {
				bonusValues=new int[5];
			}
			for (int column=0;column<5;column++) {
				bonusValues[column]=0;
				if (bonusTable[row*5+column]==0) {
						continue;
				}
				long clv=0;
				// Speed ratio as a percentage, capped at 100. Speeds of 50 and 40 give 125, which
				// is capped to 100.
				if (((clv=pet.speed*100/p.speed))>100) {
						clv=100;
				}
				// For example, a table value of 20, attack 150 and ratio 100 give 20*150*100/10000
				// = 30, shown as "+30". A negative value already carries its own minus sign.
				if ((reduction=(int) (bonusTable[row*5+column] *this.getAttribute(column, p)*clv/10000)) != 0)
				{
					buff
							+=(new StringBuffer(String.valueOf(GameTexts.homeTexts[textBase + 8 + column])).append((reduction > 0 ? new StringBuffer("+") : new StringBuffer()).append(reduction).append("  ").toString()).toString());
					// The newline goes in only after the first bonus shown.
					count++;
					if (count == 1) {
							buff += '\n';
					}
				}
				bonusValues[column]=reduction;
			}
			if (buff.length() <= 0)
			{
				buff=("宠物的种族或属性相克,无搭配效果");
			}
		}
		return buff;
 	}
	return texts[1]; }
	public static boolean isCompatible(int id)
	{
		// 3011 passes without any check. All other ids are reduced to id%1000.
		if(id==3011)return true;
		final Pet pet = (Pet) GameSession.instance.entries.getPet(0);
		byte lowMask = 0;
		byte highMask = 0;
		id=id%1000;
		if (pet.hunger > 1) {
			// Bit values: hunger 16, thirst 8, happiness 4, health 2, energy 1. lowMask records a
			// stat above 1. highMask records a stat below the cap, which is 999 for ids under 6
			// and 998 otherwise.
			lowMask |= '\020';
		}
		if (pet.hunger < (id<6?999:998)) {
			highMask |= '\020';
		}
		if (pet.thirst > 1) {
			lowMask |= '\b';
		}
		if (pet.thirst < (id<6?999:998)) {
			highMask |= '\b';
		}
		if (pet.happiness > 1) {
			lowMask |= '\004';
		}
		if (pet.happiness < (id<6?999:998)) {
			highMask |= '\004';
		}
		if (pet.health > 1) {
			lowMask |= '\002';
		}
		if (pet.health < (id<6?999:998)) {
			highMask |= '\002';
		}
		if (pet.energy > 1) {
			lowMask |= '\001';
		}
		if (pet.energy < (id<6?999:998)) {
			highMask |= '\001';
		}
		// 取反后, 置位表示该状态已到下限(lowMask)或上限(highMask)
		lowMask =(byte) (lowMask ^ -1);
		// After inverting and keeping five bits, a set bit in lowMask means that stat is at most
		// 1. A set bit in highMask means it has reached the cap.
		lowMask &= 31;
		highMask =(byte) (highMask ^ -1);
		highMask &= 31;
		if (lowMask == 0 && highMask == 0) {
			return true;
		}
		if (id < 6) {
			// The stat for ids 1 to 5 is bit 1<<(5-id), so id 1 is hunger and id 5 is energy. That
			// stat may be at its floor, but it must not be at its cap, and no other stat may be at
			// its floor.
			if ((byte) (lowMask & ~(1<<(5-id))) == 0 && (byte) (highMask & (1<<(5-id))) == 0) {
				return true;
			}
			return false;
		}
		// For ids 6 to 10 the capped stat checked is 1<<(10-id). Each case keeps only two floor
		// bits: 234 keeps thirst and health for id 6.
		byte highBit =(byte) (highMask &(1<<(10-id)));
		switch (id) {
		case 6:
			lowMask &= 234;
			break;
		case 7:
			lowMask &= 244;
			break;
		case 8:
			lowMask &= 227;
			break;
		case 9:
			lowMask &= 241;
			break;
		case 10:
			lowMask &= 236;
			break;
		}
		if (lowMask == 0 && highBit == 0) {
			return true;
		}
		return false;
	}
	private static int getAttribute(int index, Pet pet)
	{
		// Column order matches bonusTable: attack, defense, agilityBonus, maxHp, maxMp. Any other
		// index gives 0.
		int result = 0;
		switch (index)
		{
			case 0:
				result = pet.attack;
				break;
			case 1:
				result = pet.defense;
				break;
			case 2:
				result = pet.agilityBonus;
				break;
			case 3:
				result = pet.maxHp;
				break;
			case 4:
				result = pet.maxMp;
				break;
		}
		return result;
	}
	public final byte count()
	{
		byte index = 0;
		int i = 0;
		while(i<pet.length)
		{
			if(pet[i]!=null)index=(byte)(index+1);
			i++;
		}
		return index;
	}
	public final boolean hasRoom()
	{
		// Compares occupied slots with length, which resize sets to the new array size.
		if(count()<length) return true;
		return false;
	}
	public final Attachment getPet(int p)
	{return pet[p];
	}
	public final Attachment findByRank(int rank)
	{
		if(rank>=0){
			for(int i=0;i<pet.length;i++){
				if(pet[i]==null)continue;
				Pet p=(Pet)pet[i];
				// Returns the first non-null slot whose Pet has the given rank. A negative rank
				// always gives null.
				if(p.rank==rank)return pet[i];
			}
		}
		return	null;
	}
	public final void swapPets(int destSlot, int srcSlot)
	{
		// Ranks are rewritten after the exchange so each Pet's rank again equals its slot index.
		exchangeSlots(destSlot, srcSlot);
		if (pet[destSlot] != null)
		{
			((Pet) pet[destSlot]).rank = ((byte) destSlot);
		}
		if (pet[srcSlot] != null)
		{
			((Pet) pet[srcSlot]).rank = ((byte) srcSlot);
		}
	}
	 public final void exchangeSlots(int position1, int position2)
	 {
		 	Attachment temp = pet[position1];
		    pet[position1] = pet[position2];
		    pet[position2] = temp;
	 }
	 public final void setPet(int pos, Attachment p)
	 {
		 pet[pos]=null;
		 pet[pos]=p;
	 }
	 public final void replaceById(long id, Attachment a)
	 {
		 // Replaces every slot whose Pet id matches, not just the first one.
		 for(int i=0;i<pet.length;i++){
			 if(pet[i]==null)continue;
			 Pet p=(Pet)pet[i];
			 if(p.id==id){
					setPet(i, a);
			 }
		 }
	 }
	 public final boolean add(Attachment pet)
	 {
		 boolean result = false;

		    // Fills the lowest empty slot and sets its rank to that index. Returns false when all
		    // slots are occupied.
		    for (int i = 0; i < this.pet.length; i++)
		    {
		      if (this.pet[i] == null)
		      {
		        this.pet[i] = ((Pet)pet);
		        ((Pet)this.pet[i]).rank = ((byte)i);
		        result = true;
		        break;
		      }
		    }
		    return result;
	 }
	 public final void removePet(int position)
	 {
		 if(position<pet.length)
			 pet[position]=null;
	 }
	// 管理背包容量
		public final void resize(int sz) {
			Attachment[] temp = pet;
			pet = null;
			// The new array has sz+2 slots. length follows the array size, while GameSession's
			// height records sz.
			pet = new Attachment[sz+2];
			for (int i = 0; i < temp.length; i++) {
				pet[i] = temp[i];
			}
			GameSession.instance.height = sz;
			length = pet.length;
		}
		public final boolean hasMultiplePets()
		  {
		    // With one pet or none, shows a notice and refuses the operation.
		    if (count() > 1)
		    {
		      return true;
		    }
		    MainCanvas.showNotice("您仅剩一只宠物不能继续进行该操作.");
		    return false;
		 }
}
