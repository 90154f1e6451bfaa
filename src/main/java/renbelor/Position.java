/*
 * Mutable pair of integer coordinates, set together by constructor or setter.
 */
package renbelor;

class Position {
    int posX,posY;
    
    Position(int x,int y){
        posX = x;
        posY = y;
    }
    void setPosition(int x,int y){
        posX = x;
        posY = y;
    }
}
